/*
 * Opens the social media tile as user 7013000003 and checks that the grid lists four linked
 * accounts in order. Tapping a tile's rootMenu view starts an ACTION_VIEW intent with that
 * account's link.
 */
package net.obtavel.edustaff;

import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SocialMediaTest extends ScreenTest {

    @Test
    public void gridShowsLinkedAccountsAndOpensTheirLinks() {
        MainActivity main = resumeAs("7013000003", "91007013");
        tile(main, "Social media");
        SocialMediaActivity social = next(SocialMediaActivity.class);
        RecyclerView grid = social.findViewById(R.id.rvSocialMedia);
        waitUntil("grid", () -> rows(grid).size() == 4);
        assertEquals(Arrays.asList(Arrays.asList("Facebook"), Arrays.asList("Twitter"), Arrays.asList("Instagram"),
                Arrays.asList("Website")), rows(grid));
        // Links open exactly as stored; the Instagram link uses http.
        tap(grid, "Instagram", R.id.rootMenu);
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://instagram.com/cedarhill", opened.getDataString());
        tap(grid, "Facebook", R.id.rootMenu);
        assertEquals("https://facebook.com/cedarhill", shadowOf(app()).getNextStartedActivity().getDataString());
    }
}
