/*
 * Checks broadcast lists in two ways: the first test seeds lists straight into the local database
 * through DbSqlHelper and walks the screens from the chat list to the lists screen, a list's chat
 * and its info screen, and the second queries the database directly. Both rely on lists being kept
 * apart by branch id, so a list stored under "91007014" must never show up or match for BRANCH. In
 * the screen test the chat and info screens stay open together, so a rename or deletion made in
 * info is checked as it reaches the chat's title and, after a pause and resume, the lists screen.
 */
package net.obtavel.edustaff;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import helper.DbSqlHelper;
import models.Broadcast;
import models.Group;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BroadcastTest extends MessagesAppTest {
    @Test
    public void broadcastListsSearchOpenInfoAndDelete() {
        DbSqlHelper db = new DbSqlHelper(app());
        db.addBroadcast("Staff lists", groups("g1", "Staff room", "g3", "Grade 7 teachers"), BRANCH);
        db.addBroadcast("Class lists", groups("g2", "Grade 7 A", "g4", "Grade 8 B"), BRANCH);
        // Stored under another branch, so the lists screen for BRANCH must show only the two lists
        // above.
        db.addBroadcast("North list", groups("g5", "North staff"), "91007014");
        shadowOf(openChatList().get()).clickMenuItem(R.id.action_broadcasts);
        ActivityController<BroadcastListsActivity> lists = nextController(BroadcastListsActivity.class);
        RecyclerView rv = lists.get().findViewById(R.id.rvBroadcasts);
        assertEquals(2, rv.getAdapter().getItemCount());
        // "Class lists" was added second yet heads the list, so rows come out in name order rather
        // than insertion order.
        assertTrue(rowHas(rv, 0, "Class lists"));
        search(lists.get(), "staff");
        // The lowercase query "staff" must still leave exactly one row, so matching disregards
        // case; "Class lists" and its groups hold no "staff" at all.
        waitUntil("search", () -> rv.getAdapter().getItemCount() == 1);
        row(rv, 0).findViewById(R.id.linearootgroup).performClick();

        ChatActivity chat = next(ChatActivity.class);
        assertEquals("Staff lists", chat.getSupportActionBar().getTitle());
        shadowOf(chat).clickMenuItem(R.id.action_info);
        BroadcastInfoActivity info = next(BroadcastInfoActivity.class);
        RecyclerView infoGroups = info.findViewById(R.id.rvBroadcasts);
        assertEquals("Staff lists", ((TextView) info.findViewById(R.id.txtBroadcastName)).getText().toString());
        // Tapping the name row opens a rename dialog that starts with the current name filled in.
        info.findViewById(R.id.linearLayoutName).performClick();
        waitUntil("name dialog", () -> latestDialog().findViewById(R.id.editListName) != null);
        EditText name = latestDialog().findViewById(R.id.editListName);
        assertEquals("Staff lists", name.getText().toString());
        name.setText("Class lists");
        // "Class lists" already exists in this branch, so the rename is refused with a toast and
        // the dialog stays open for the next attempt on the same field.
        latestDialog().findViewById(R.id.positiveButton).performClick();
        assertEquals("A list with this name already exists", ShadowToast.getTextOfLatestToast());
        name.setText("Teachers");
        latestDialog().findViewById(R.id.positiveButton).performClick();
        // The new name reaches the chat that is still open behind the info screen, so both screens
        // follow the stored name.
        waitUntil("renamed", () -> "Teachers".equals(chat.getSupportActionBar().getTitle()));
        assertEquals("Teachers", ((TextView) info.findViewById(R.id.txtBroadcastName)).getText().toString());

        // "Grade 7 teachers" comes before "Staff room" although it was added second, so a list's
        // groups are also in name order.
        assertTrue(rowHas(infoGroups, 0, "Grade 7 teachers"));
        row(infoGroups, 0).findViewById(R.id.linearootgroup).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, infoGroups.getAdapter().getItemCount());
        // With one group left, removing it is refused and the list keeps that group.
        row(infoGroups, 0).findViewById(R.id.linearootgroup).performClick();
        assertEquals("A broadcast list must keep at least one group", ShadowToast.getTextOfLatestToast());
        ((EditText) chat.findViewById(R.id.editChatText)).setText("Hi all");
        chat.findViewById(R.id.ivSendChat).performClick();
        // The send goes to "g1", the only group the list still holds, so the chat uses the edited
        // membership rather than the one it opened with.
        waitUntil("sent", () -> server.lastBody("addMessage") != null);
        assertEquals("g1", server.lastBody("addMessage").get("groupID").getAsString());

        info.findViewById(R.id.btnDelete).performClick();
        assertTrue(info.isFinishing());
        // Robolectric does not hand the info screen's result back by itself, so the test passes it
        // to the chat, which must finish once its list is deleted.
        shadowOf(chat).receiveResult(info.getIntent(), shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        assertTrue(chat.isFinishing());
        // Pausing and resuming makes the lists screen reload, and clearing the query keeps the
        // earlier "staff" filter from hiding the remaining row.
        lists.pause().resume();
        search(lists.get(), "");
        waitUntil("lists", () -> rv.getAdapter().getItemCount() == 1 && rowHas(rv, 0, "Class lists"));

        // A long press offers options by name, including "Show info" and "Delete".
        row(rv, 0).findViewById(R.id.linearootgroup).performLongClick();
        chooseOption("Show info");
        BroadcastInfoActivity classInfo = next(BroadcastInfoActivity.class);
        assertEquals("Class lists", ((TextView) classInfo.findViewById(R.id.txtBroadcastName)).getText().toString());
        row(rv, 0).findViewById(R.id.linearootgroup).performLongClick();
        chooseOption("Delete");
        assertEquals(0, rv.getAdapter().getItemCount());
        // Deleting the last list in the branch switches to the empty view, while the list stored
        // under the other branch id is left untouched.
        assertEquals(View.VISIBLE, lists.get().findViewById(R.id.linearlayoutEmpty).getVisibility());
        assertTrue(db.getAllBroadcasts(BRANCH).isEmpty());
        assertEquals(1, db.getAllBroadcasts("91007014").size());
    }

    @Test
    public void broadcastQueriesKeepBranchesNamesAndGroupsApart() {
        DbSqlHelper db = new DbSqlHelper(app());
        db.addBroadcast("Staff", groups("g1", "Staff room", "g3", "Grade 7 teachers"), BRANCH);
        db.addBroadcast("Classes", groups("g1", "Staff room", "g2", "Grade 7 A"), BRANCH);
        db.addBroadcast("Staff", groups("g5", "North staff"), "91007014");
        // The name "Staff" exists in both branches, and each lookup stays inside its branch,
        // giving two different ids.
        Broadcast staff = db.getBroadcastByName("Staff", null, BRANCH);
        Broadcast classes = db.getBroadcastByName("Classes", null, BRANCH);
        Broadcast north = db.getBroadcastByName("Staff", null, "91007014");
        assertFalse(staff.getId().equals(north.getId()));
        // The second argument is an id to leave out: with Staff's own id left out, no other list
        // in BRANCH is named "Staff", while "Classes" is still found when Staff's id is the one
        // left out.
        assertNull(db.getBroadcastByName("Staff", staff.getId(), BRANCH));
        assertEquals(classes.getId(), db.getBroadcastByName("Classes", staff.getId(), BRANCH).getId());
        // Lookups by name or by id with the wrong branch id return null instead of a list from
        // another branch.
        assertNull(db.getBroadcastByName("Classes", null, "91007014"));
        assertNull(db.getBroadcastById(staff.getId(), "91007014"));
        // "Classes" was added after "Staff" yet comes first, so getAllBroadcasts returns lists
        // sorted by name.
        assertEquals(List.of("Classes", "Staff"), names(db.getAllBroadcasts(BRANCH)));
        assertEquals(List.of("North staff"), groupNames(db.getAllBroadcasts("91007014").get(0)));
        // "Again" reuses g2, which "Classes" also holds, and still reads back with only that
        // group, so a shared group id pulls in no other list's groups.
        db.addBroadcast("Again", groups("g2", "Grade 7 A"), BRANCH);
        assertEquals(List.of("Grade 7 A"), groupNames(db.getBroadcastById(db.getBroadcastByName("Again", null, BRANCH).getId(), BRANCH)));
    }

    /**
     * Takes alternating ids and names, so an odd count throws at idsAndNames[i + 1]. The type test
     * is case-sensitive: "North staff" and "Grade 7 teachers" become "teachers", but "Staff room"
     * has a capital S and becomes "students".
     */
    private static ArrayList<Group> groups(String... idsAndNames) {
        ArrayList<Group> groups = new ArrayList<>();
        for (int i = 0; i < idsAndNames.length; i += 2) {
            Group g = new Group();
            g.setId(idsAndNames[i]);
            g.setName(idsAndNames[i + 1]);
            g.setType(idsAndNames[i + 1].contains("staff") || idsAndNames[i + 1].contains("teachers") ? "teachers" : "students");
            groups.add(g);
        }
        return groups;
    }

    private static List<String> names(List<Broadcast> broadcasts) {
        List<String> names = new ArrayList<>();
        for (Broadcast b : broadcasts) names.add(b.getName());
        return names;
    }

    private static List<String> groupNames(Broadcast broadcast) {
        List<String> names = new ArrayList<>();
        for (Group g : broadcast.getBroadcastGroups()) names.add(g.getName());
        return names;
    }
}
