/*
 * Exercises the chat screen of one group, opened through openChat(2), against the portal server.
 * It covers loading history page by page and sending text and files. It also covers the long-press
 * actions on the user's own message, a pushed message reaching the open chat, and the refusals and
 * upload status codes for attachments. Message text travels percent-encoded, so "Hello team & all"
 * reaches the server as "Hello%20team%20%26%20all" while rows show the decoded text.
 */
package net.obtavel.edustaff;

import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import service.MyFirebaseMessagingService;
import stubserver.PortalServer;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends MessagesAppTest {
    @Test
    public void historyLoadsOlderPageWhenScrolledToTop() {
        ChatActivity chat = openChat(2);
        RecyclerView rv = chat.findViewById(R.id.rvChat);
        // The first page is asked for with lastMessageID "0" and holds 10 messages, with the
        // oldest in row 0 and the newest in row 9.
        assertEquals("0", server.lastBody("getGroupMessages").get("lastMessageID").getAsString());
        assertEquals(10, rv.getAdapter().getItemCount());
        assertTrue(rowHas(rv, 0, "Sami Khoury", "Bus A will be 10 minutes late"));
        assertTrue(rowHas(rv, 9, "Maya Aoun", "See you tomorrow"));
        ((EditText) chat.findViewById(R.id.editChatText)).setText("Newest");
        chat.findViewById(R.id.ivSendChat).performClick();
        waitUntil("sent", () -> rv.getAdapter().getItemCount() == 11);

        scrollToTop(rv);
        waitUntil("older page", () -> chat.getListOfMessages().size() == 14 && !chat.isGettingMessages());
        // Scrolling to the top asks for the page before id "4", which adds 4 older messages for 14
        // in all, while the just-sent "Newest" stays last.
        assertEquals("4", server.lastBody("getGroupMessages").get("lastMessageID").getAsString());
        assertTrue(rowHas(rv, 0, "Good morning everyone"));
        assertTrue(rowHas(rv, 2, "Lina Haddad", "Noted, thanks"));
        assertTrue(rowHas(rv, 13, "Newest"));

        rv.smoothScrollToPosition(13);
        scrollToTop(rv);
        // A second trip to the top sends no third request and adds no rows.
        assertEquals(2, server.requests().stream().filter(r -> r.name.equals("getGroupMessages")).count());
        assertEquals(14, rv.getAdapter().getItemCount());
    }

    @Test
    public void sendsTextAndFilePickedAfterStoragePermission() throws Exception {
        ChatActivity chat = openChat(2);
        RecyclerView rv = chat.findViewById(R.id.rvChat);
        ((EditText) chat.findViewById(R.id.editChatText)).setText("Hello team & all");
        chat.findViewById(R.id.ivSendChat).performClick();
        waitUntil("text sent", () -> rv.getAdapter().getItemCount() == 11);
        assertEquals("g1", server.lastBody("addMessage").get("groupID").getAsString());
        // The sent text reaches the server with space as "%20" and "&" as "%26", is shown decoded
        // in the new row, and empties the input field.
        assertEquals("Hello%20team%20%26%20all", server.lastBody("addMessage").get("message").getAsString());
        assertTrue(rowHas(rv, 10, "Hello team & all"));
        assertEquals("Sent successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) chat.findViewById(R.id.editChatText)).getText().toString());

        File file = storageFile("notes.txt", "Bring the keys");
        attach(chat, file);
        assertEquals("notes.txt", ((TextView) chat.findViewById(R.id.txtAttachmentFileName)).getText().toString());
        chat.findViewById(R.id.ivSendChat).performClick();
        waitUntil("file sent", () -> rv.getAdapter().getItemCount() == 12);
        // A file is sent in the same addMessage request, with "Attachment" as its text and the
        // file's name and bytes. The attachment bar closes after sending.
        PortalServer.Request upload = lastRequest("addMessage");
        assertEquals("Attachment", upload.body.get("message").getAsString());
        assertEquals("notes.txt", upload.fileName);
        assertArrayEquals("Bring the keys".getBytes(), upload.file);
        assertEquals(View.VISIBLE, row(rv, 11).findViewById(R.id.relativeAttachment).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.layoutAttachment).getVisibility());
    }

    @Test
    public void ownMessageCopyDeleteAndSeenByInfo() {
        ChatActivity chat = openChat(2);
        RecyclerView rv = chat.findViewById(R.id.rvChat);
        // Setting the list with an older page loading puts a row on top, so the user's message is
        // row 6 here and row 5 after the call that follows the copy.
        chat.getMAdapter().setList(chat.getListOfMessages(), true, true); // an older page loading, its row on top
        assertTrue(rowHas(rv, 6, "Lunch duty list is on the board"));
        row(rv, 6).findViewById(R.id.rel_chat).performLongClick();
        actionModeItem(chat, R.id.action_copy);
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Lunch duty list is on the board", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        chat.getMAdapter().setList(chat.getListOfMessages(), false, true);

        row(rv, 5).findViewById(R.id.rel_chat).performLongClick();
        actionModeItem(chat, R.id.action_info);
        MessageInfoActivity info = next(MessageInfoActivity.class);
        RecyclerView members = info.findViewById(R.id.rvMembers);
        // Four entries come back for message "9": the first receipt row carries the "Seen by"
        // heading and the first unseen one the "Not seen by" heading. A third row shows no
        // heading.
        waitUntil("receipts", () -> members.getAdapter().getItemCount() == 4 && members.findViewHolderForAdapterPosition(0) != null);
        assertEquals("9", server.lastBody("getMessageInfo").get("messageID").getAsString());
        assertTrue(rowHas(members, 0, "Seen by", "Lina Haddad"));
        assertTrue(rowHas(members, 1, "Not seen by", "Maya Aoun"));
        assertFalse(rowTexts(members, 2).contains("Not seen by"));

        row(rv, 5).findViewById(R.id.rel_chat).performLongClick();
        actionModeItem(chat, R.id.action_delete);
        // Deleting needs the confirmation, then removes message "9" on the server and in the list,
        // leaving 9 rows.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitUntil("deleted", () -> rv.getAdapter().getItemCount() == 9);
        assertEquals("9", server.lastBody("deleteMessage").get("messageID").getAsString());
        assertFalse(rowHas(rv, 5, "Lunch duty list is on the board"));
    }

    @Test
    public void pushedMessageAppearsInOpenChatAndIsReportedRead() {
        ChatActivity chat = openChat(2);
        RecyclerView rv = chat.findViewById(R.id.rvChat);
        String id = server.postMessage(BRANCH, "g1", TEACHER, "Meeting%20now");
        JsonObject message = new JsonObject();
        message.addProperty("schoolBranchID", BRANCH);
        message.addProperty("groupsID", "g1");
        message.addProperty("messageID", id);
        message.addProperty("userID", TEACHER);
        message.addProperty("fullName", "Lina Haddad");
        message.addProperty("message", "Meeting%20now");
        message.addProperty("attachment", "");
        JsonObject aps = new JsonObject();
        aps.addProperty("alert", "New message from Lina");
        aps.addProperty("type", "message");
        aps.add("message", message);
        JsonObject push = new JsonObject();
        push.add("aps", aps);
        // The push is built as the service expects: an "aps" object with "alert", "type" set to
        // "message", and the message fields, passed as a JSON string in the "message" extra. The
        // open chat must show it decoded and report it read for "g1", and one notification is
        // posted.
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent().putExtra("message", push.toString())).create().startCommand(0, 1);

        waitUntil("live message", () -> rv.getAdapter().getItemCount() == 11);
        assertTrue(rowHas(rv, 10, "Lina Haddad", "Meeting now"));
        waitUntil("read receipt", () -> server.lastBody("updateReadMessage") != null);
        assertEquals(id, server.lastBody("updateReadMessage").get("messageID").getAsString());
        assertEquals("g1", server.lastBody("updateReadMessage").get("groupID").getAsString());
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void attachmentRefusalsAndUploadStatusCodes() throws Exception {
        ChatActivity chat = openChat(2);
        RecyclerView rv = chat.findViewById(R.id.rvChat);
        chat.findViewById(R.id.ivAttachment).performClick();
        // With the storage permission denied, the app points to the settings and starts no file
        // picker.
        answerPermission(chat, false);
        assertEquals(chat.getString(R.string.grant_permission_settings), dialogMessage());
        assertEquals(null, shadowOf(app()).peekNextStartedActivity());

        // A file without an extension is refused as soon as it is picked. "data.zzq" gets through
        // picking but is refused when sent, so no addMessage request is made.
        attach(chat, storageFile("README", "no extension"));
        assertEquals("This file type is not allowed", dialogMessage());
        attach(chat, storageFile("data.zzq", "unknown type"));
        chat.findViewById(R.id.ivSendChat).performClick();
        waitUntil("refused", () -> "This file type is not allowed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, server.lastBody("addMessage"));

        attach(chat, storageFile("plan.pdf", "Exam plan"));
        // Each forced upload status maps to its own dialog message, for example 1003 to "The file
        // is empty"; the dialog is dismissed before the next code is tried.
        List<Object[]> codes = Arrays.asList(new Object[]{1002, "The file is too large"}, new Object[]{1003, "The file is empty"},
                new Object[]{1004, "This file type is not allowed"}, new Object[]{1005, "An error occurred while uploading the file"},
                new Object[]{1007, "One or more groups of this list no longer exist"});
        for (Object[] code : codes) {
            server.forceStatus("addMessage", (Integer) code[0]);
            chat.findViewById(R.id.ivSendChat).performClick();
            waitUntil("status " + code[0], () -> latestDialog().isShowing() && code[1].equals(dialogMessage()));
            latestDialog().dismiss();
        }
        // Status 1006 offers to resend, and clearing the forced status first lets the resend
        // upload the same plan.pdf and close the attachment bar.
        server.forceStatus("addMessage", 1006);
        chat.findViewById(R.id.ivSendChat).performClick();
        waitUntil("resend offer", () -> chat.getString(R.string.please_check_your_internet_connection).equals(dialogMessage()));
        server.clearForcedStatus();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitUntil("resent", () -> rv.getAdapter().getItemCount() == 11);
        assertEquals("plan.pdf", lastRequest("addMessage").fileName);
        assertEquals(View.GONE, chat.findViewById(R.id.layoutAttachment).getVisibility());

        // The refused README leaves no attachment behind, so the typed text goes out alone with no
        // file name.
        attach(chat, storageFile("README", "no extension"));
        ((EditText) chat.findViewById(R.id.editChatText)).setText("Plain text");
        chat.findViewById(R.id.ivSendChat).performClick();
        waitUntil("text sent", () -> rv.getAdapter().getItemCount() == 12);
        assertEquals("Plain%20text", lastRequest("addMessage").body.get("message").getAsString());
        assertEquals(null, lastRequest("addMessage").fileName);
    }

    /**
     * Keeps only the requests with the given name and returns the latest. It throws when there is
     * none, so call it only after such a request was made.
     */
    private static PortalServer.Request lastRequest(String name) {
        List<PortalServer.Request> requests = server.requests();
        requests.removeIf(r -> !r.name.equals(name));
        return requests.get(requests.size() - 1);
    }

    /** Lets the current scrolling end, then scrolls to the first row as a user's swipe would. */
    private static void scrollToTop(RecyclerView rv) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        rv.smoothScrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }
}
