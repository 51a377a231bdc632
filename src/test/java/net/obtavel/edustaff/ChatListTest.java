/*
 * Checks the conversation list: each row shows the group name, its last message and the group
 * type, and a dot marks unread messages. It then posts new messages on the server and reloads the
 * list in two ways. The first calls the pull-to-refresh listener taken by reflection. The second
 * sends the ON_LAST_MESSAGE_CHANGE_FILTER broadcast while the screen is paused and then resumes
 * it. After each reload the changed group must move to the top.
 */
package net.obtavel.edustaff;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatListTest extends MessagesAppTest {
    @Test
    public void conversationListShowsLastMessagesUnreadDotsAndReloads() throws Exception {
        ActivityController<ChatListActivity> list = openChatList();
        RecyclerView rv = list.get().findViewById(R.id.rvChatList);
        assertEquals(3, rv.getAdapter().getItemCount());
        assertTrue(rowTexts(rv, 0).containsAll(Arrays.asList("Grade 7 teachers", "Grade 7 exams start next week", "Staff group")));
        assertTrue(rowTexts(rv, 1).containsAll(Arrays.asList("Grade 7 A", "Attachment", "Students group")));
        assertTrue(rowTexts(rv, 2).containsAll(Arrays.asList("Staff room", "See you tomorrow")));
        assertEquals(View.VISIBLE, dot(rv, 0));
        assertEquals(View.GONE, dot(rv, 1));

        // Messages go to the server percent-encoded: "%20" is a space and "%0A" a line break, and
        // the row must show "Lab moved to room 4" with a space where the break was. The g2 row
        // rises to the top, so rows are ordered by newest message.
        server.postMessage(BRANCH, "g2", TEACHER, "Lab%20moved%0Ato%20room%204");
        SwipeRefreshLayout swipe = list.get().findViewById(R.id.swipe_container);
        // The listener is private and only a drag calls it, so the test reads it by reflection and
        // calls it directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitUntil("refreshed list", () -> rv.getAdapter().getItemCount() == 3 && rowTexts(rv, 0).contains("Lab moved to room 4"));
        assertEquals(View.VISIBLE, dot(rv, 0));

        server.postMessage(BRANCH, "g1", TEACHER, "Back%20at%205");
        // The broadcast is sent while the screen is paused, and the new "Back at 5" row must
        // appear once it resumes.
        list.pause();
        app().sendBroadcast(new Intent("ON_LAST_MESSAGE_CHANGE_FILTER"));
        shadowOf(Looper.getMainLooper()).idle();
        list.resume();
        waitUntil("reloaded list", () -> rv.getAdapter().getItemCount() == 3 && rowTexts(rv, 0).contains("Back at 5"));
    }

    /**
     * Visibility of the unread dot in the given row, which must already be bound.
     */
    private static int dot(RecyclerView rv, int position) {
        return row(rv, position).findViewById(R.id.ivHasNewMessage).getVisibility();
    }
}
