/*
 * Base class for the messaging tests, with shared steps built on `AppTest`: the way from the
 * manager's main menu to the chat list and into a conversation, and reading laid-out RecyclerView
 * rows. It also taps options dialogs and dialog buttons, uses the contextual action-mode menu, and
 * writes files to external storage. Permission prompts are answered the way the system's
 * permission activity would answer them. After a tap, most steps call `waitUntil` with an
 * always-true condition as a settle step before the next one.
 */
package net.obtavel.edustaff;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;
import com.nbsp.materialfilepicker.ui.FilePickerActivity;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the messaging tests: the way into the chats, list rows, dialogs, menus, the file picker. */
public abstract class MessagesAppTest extends AppTest {
    /**
     * Branch and user IDs shared by the messaging tests.
     */
    static final String BRANCH = "91007013", MANAGER = "7013000001", TEACHER = "7013000003";

    /** The manager's chat list, reached from the main menu. */
    static ActivityController<ChatListActivity> openChatList() {
        MainActivity main = resumeAs(MANAGER, BRANCH);
        // Row 1 of the manager's menu is the Messages tile.
        row(main.findViewById(R.id.rvMenus), 1).findViewById(R.id.rootMenu).performClick();
        ActivityController<ChatListActivity> list = nextController(ChatListActivity.class);
        // The list is ready once the last messages of all three conversations are held.
        waitUntil("conversations", () -> list.get().getListOfGroupsLastMessage().size() == 3);
        return list;
    }

    /** Opens the conversation at that row of the chat list (0 Grade 7 teachers, 1 Grade 7 A, 2 Staff room). */
    static ChatActivity openChat(int position) {
        row(openChatList().get().findViewById(R.id.rvChatList), position).findViewById(R.id.rootGroupMessage).performClick();
        ChatActivity chat = next(ChatActivity.class);
        // Both checks are needed: messages can be present while a fetch is still running.
        waitUntil("history", () -> !chat.getListOfMessages().isEmpty() && !chat.isGettingMessages());
        return chat;
    }

    /** The laid-out row at an adapter position, scrolled into view. */
    static View row(RecyclerView rv, int position) {
        // A row is scrolled to only when it is not laid out, and the test then waits for layout
        // before the holder is read.
        if (rv.findViewHolderForAdapterPosition(position) == null) rv.scrollToPosition(position);
        waitUntil("row " + position, () -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The shown texts of a row. */
    static List<String> rowTexts(RecyclerView rv, int position) {
        List<String> texts = new ArrayList<>();
        // The row's shown texts are gathered into the list through `collect`.
        collect(row(rv, position), texts);
        return texts;
    }

    static boolean rowHas(RecyclerView rv, int position, String... texts) {
        // Order is ignored and only presence counts, so one matching text satisfies any repeats of
        // it.
        return rowTexts(rv, position).containsAll(Arrays.asList(texts));
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void clickDialogButton(int which) {
        ((androidx.appcompat.app.AlertDialog) latestDialog()).getButton(which).performClick();
        waitUntil("idle", () -> true);
    }

    /** Taps the row of the open options dialog that shows this text. */
    static void chooseOption(String option) {
        // The dialog and its rows can appear after the tap that opened it, so both are waited for.
        waitUntil("options", () -> latestDialog().findViewById(R.id.mRecyclerView) != null);
        RecyclerView rv = latestDialog().findViewById(R.id.mRecyclerView);
        waitUntil("option rows", () -> rv.getAdapter().getItemCount() > 0);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            if (rowTexts(rv, i).contains(option)) row(rv, i).findViewById(R.id.rootlinear).performClick();
        waitUntil("idle", () -> true);
    }

    /** Chooses an item of the action mode's menu (its bar is in the screen's decor). */
    static void actionModeItem(Activity activity, int id) {
        // Only an `ActionMenuView` inside the action-mode bar is taken, so the toolbar's own menu
        // is skipped.
        find(activity.getWindow().getDecorView(), ActionMenuView.class).getMenu().performIdentifierAction(id, 0);
        waitUntil("idle", () -> true);
    }

    private static ActionMenuView find(View view, Class<ActionMenuView> type) {
        // A later sibling's subtree is searched only when an earlier one holds no match.
        if (type.isInstance(view) && view.getParent() instanceof ActionBarContextView) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ActionMenuView found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    static File storageFile(String name, String content) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // The content is encoded with the platform's default charset, and an existing file of that
        // name is replaced.
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    /** Answers the storage permission request the chat made, as the system's permission dialog does. */
    static void answerPermission(ChatActivity chat, boolean granted) {
        // The permission request shows up as a started activity, which is consumed here so the
        // next started activity is whatever follows.
        Intent request = shadowOf(app()).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        // Every requested permission gets the same answer.
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting also in the shadow app makes later checks of the permission agree with the
        // answer delivered.
        if (granted) shadowOf(app()).grantPermissions(names);
        shadowOf(chat).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        waitUntil("idle", () -> true);
    }

    /** Attach button, storage permission when not granted yet, then the file tapped in the picker. */
    static void attach(ChatActivity chat, File file) {
        // Checked before the tap, because the tap itself asks for the permission when it is
        // missing.
        boolean ask = app().checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED;
        chat.findViewById(R.id.ivAttachment).performClick();
        if (ask) answerPermission(chat, true);
        FilePickerActivity picker = next(FilePickerActivity.class);
        // The picker's file list is the second child of its content root's first child.
        ListView files = (ListView) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        for (int i = 0; i < files.getAdapter().getCount(); i++)
            if (files.getAdapter().getItem(i).equals(file.getName())) shadowOf(files).performItemClick(i);
        // The picker's result code and intent are handed to the chat, as if the picker had
        // finished.
        shadowOf(chat).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitUntil("idle", () -> true);
    }
}
