/*
 * Checks the main menu's tiles. The subtitle pairs the user name with the stored branch name, and
 * a badge on Messages is cleared once the chat list opens. Switching branch reinitializes for the
 * picked branch. Which tiles show depends on the user type and on how many branches the user has.
 * `tiles` binds each adapter position into a fresh view holder, so tiles off screen are read too,
 * and `tap` scrolls to a tile before clicking its label.
 */
package net.obtavel.edustaff;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class MainMenuTest extends AppTest {
    @Test
    public void managerMenuShowsBadgeOpensMessagesAndSwitchesBranch() {
        // The subtitle reads the branch name from this preference, so it is stored before the
        // screen resumes.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("data_selected_school_branch_name", "Main Campus").commit();
        MainActivity main = resumeAs("7013000001", "91007013");
        assertEquals("Rami Nasser / Main Campus", main.getSupportActionBar().getSubtitle());
        assertEquals(Arrays.asList("Agenda", "Messages *", "Directory", "Social media", "Bus tracking", "Grades", "Switch branch"), tiles(main));

        tap(main, "Messages");
        next(ChatListActivity.class);
        // Opening the chat list stores "false" for the new-message flag, and the tile loses its
        // badge.
        assertEquals("false", PreferenceManager.getDefaultSharedPreferences(main).getString("data_has_new_messages", null));
        assertEquals("Messages", tiles(main).get(1));

        tap(main, "Switch branch");
        LoginTest.pickRow(main, "North Campus");
        next(SplashScreenActivity.class);
        assertEquals("Rami Nasser / North Campus", next(MainActivity.class).getSupportActionBar().getSubtitle());
        assertEquals("91007014", server.lastBody("initialize").get("schoolBranchID").getAsString());
    }

    @Test
    public void menuTilesFollowUserTypeAndBranchCount() {
        // Three other users on the same branch see fewer tiles; only the third has "Switch
        // branch", which follows the number of branches.
        assertEquals(Arrays.asList("Messages *", "Bus tracking", "Social media"), tiles(resumeAs("7013000002", "91007013")));
        assertEquals(Arrays.asList("Messages *", "Social media"), tiles(resumeAs("7013000003", "91007013")));
        assertEquals(Arrays.asList("Messages *", "Social media", "Switch branch"), tiles(resumeAs("7013000005", "91007013")));
    }

    /** The tiles' titles, bound by the menu's adapter; " *" marks a shown badge. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static List<String> tiles(MainActivity main) {
        RecyclerView rv = main.findViewById(R.id.rvMenus);
        // A raw adapter is used because its holder type is not known here.
        RecyclerView.Adapter adapter = rv.getAdapter();
        List<String> tiles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A holder is created and bound for each position, so a tile counts even when it is
            // not laid out.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            boolean badge = holder.itemView.findViewById(R.id.ivHasNotification).getVisibility() == View.VISIBLE;
            tiles.add(((TextView) holder.itemView.findViewById(R.id.txtMenu)).getText() + (badge ? " *" : ""));
        }
        return tiles;
    }

    static void tap(MainActivity main, String tile) {
        RecyclerView rv = main.findViewById(R.id.rvMenus);
        // `indexOf` gives -1 for whichever form is absent; for "Messages" with a badge the indices
        // are -1 and 1, so the list scrolls to 1.
        rv.scrollToPosition(Math.max(tiles(main).indexOf(tile), tiles(main).indexOf(tile + " *")));
        waitUntil("tile " + tile, () -> LoginTest.click(rv, tile));
    }
}
