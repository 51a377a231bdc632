/*
 * Covers two group screens of the messaging part. The member list of a group is requested from the
 * server and shown in sections, staff then students, with the signed-in user named "You". The
 * groups picker filters by a search, keeps each selection across searches, and has bulk select
 * options. It then names a new broadcast list, refusing a name already stored. The saved list is
 * read back from the local database through `DbSqlHelper` to check which groups it holds and in
 * what order.
 */
package net.obtavel.edustaff;

import android.view.View;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import helper.DbSqlHelper;
import models.Broadcast;
import models.Group;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GroupsTest extends MessagesAppTest {
    @Test
    public void groupMembersShowStaffThenStudentsAndYou() {
        ChatActivity chat = openChat(1);
        shadowOf(chat).clickMenuItem(R.id.action_members);
        GroupMembersActivity members = next(GroupMembersActivity.class);
        RecyclerView rv = members.findViewById(R.id.rvMembers);
        // The count alone is not enough: row 0 must also be laid out before its texts are read.
        waitUntil("members", () -> rv.getAdapter().getItemCount() == 4 && rv.findViewHolderForAdapterPosition(0) != null);
        assertEquals("g2", server.lastBody("getGroupMembers").get("groupID").getAsString());
        // A section header shares a row with the first member of the section.
        assertTrue(rowHas(rv, 0, "Staff", "Lina Haddad"));
        assertEquals(List.of("You"), rowTexts(rv, 1));
        assertTrue(rowHas(rv, 2, "Students", "Adam Fares"));
        assertEquals(List.of("Nour Khalil"), rowTexts(rv, 3));
    }

    @Test
    public void groupsPickerSearchesSelectsAndNamesABroadcastList() {
        ChatListActivity list = openChatList().get();
        // A broadcast list named "Staff lists" is stored first, so that name is later refused as a
        // duplicate.
        new DbSqlHelper(app()).addBroadcast("Staff lists", new ArrayList<>(), BRANCH);
        shadowOf(list).clickMenuItem(R.id.action_chat_broadcast);
        GroupsActivity groups = next(GroupsActivity.class);
        RecyclerView rv = groups.findViewById(R.id.rvGroups);
        waitUntil("groups", () -> rv.getAdapter().getItemCount() == 4);
        // The upper-case query still finds "Grade 7 teachers", so the match ignores case.
        search(groups, "TEACHERS");
        waitUntil("search", () -> rv.getAdapter().getItemCount() == 1);
        assertTrue(rowHas(rv, 0, "Grade 7 teachers", "Staff group"));
        row(rv, 0).findViewById(R.id.linearootgroup).performClick();
        search(groups, "");
        waitUntil("all groups", () -> rv.getAdapter().getItemCount() == 4);
        // The row picked under the filter stays checked once the full list is back, and it sits
        // third of four.
        assertEquals("0010", checks(rv));

        // Each option with its expected marks: the staff groups are rows 0 and 2, and the students
        // groups are rows 1 and 3.
        String[][] options = {{"Select all", "1111"}, {"Select all students", "0101"}, {"Select all staff", "1010"}, {"Unselect all", "0000"}};
        for (String[] option : options) {
            shadowOf(groups).clickMenuItem(R.id.action_all);
            chooseOption(option[0]);
            assertEquals(option[0], option[1], checks(rv));
        }
        shadowOf(groups).clickMenuItem(R.id.action_next);
        // With every row unselected, Next shows a toast and stays on the picker.
        assertEquals("Please select at least one group", ShadowToast.getTextOfLatestToast());

        shadowOf(groups).clickMenuItem(R.id.action_all);
        chooseOption("Select all staff");
        shadowOf(groups).clickMenuItem(R.id.action_next);
        waitUntil("name dialog", () -> latestDialog().findViewById(R.id.editListName) != null);
        EditText name = latestDialog().findViewById(R.id.editListName);
        name.setText("Staff lists");
        latestDialog().findViewById(R.id.positiveButton).performClick();
        // The taken name leaves the dialog open with its error shown.
        assertEquals(View.VISIBLE, latestDialog().findViewById(R.id.txtError).getVisibility());
        name.setText("Staff team");
        latestDialog().findViewById(R.id.positiveButton).performClick();

        ChatActivity chat = next(ChatActivity.class);
        assertEquals("Staff team", chat.getSupportActionBar().getTitle());
        Broadcast saved = new DbSqlHelper(app()).getBroadcastByName("Staff team", null, BRANCH);
        List<String> ids = new ArrayList<>();
        for (Group g : new DbSqlHelper(app()).getBroadcastById(saved.getId(), BRANCH).getBroadcastGroups()) ids.add(g.getId());
        // The saved list holds the two staff groups in this stored order, not in row order.
        assertEquals(List.of("g3", "g1"), ids);
        // Opening the new broadcast chat does not ask the server for group messages.
        assertEquals(null, server.lastBody("getGroupMessages"));
    }

    /** Which rows show the check mark, as "1"/"0" per row. */
    private static String checks(RecyclerView rv) {
        // Each row is laid out in turn through `row`, so rows off screen are scrolled to; four
        // rows give a string such as "0010".
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            marks.append(row(rv, i).findViewById(R.id.iVCheck).getVisibility() == View.VISIBLE ? "1" : "0");
        return marks.toString();
    }
}
