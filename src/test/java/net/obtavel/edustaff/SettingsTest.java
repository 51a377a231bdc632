/*
 * Opens settings as a signed-in user and checks the push switch, privacy page, version label,
 * language change, branch change and sign-out. openSettings stores a branch name, resumes, and
 * goes through MainActivity's action menu to SettingsMenuActivity and then to SettingsActivity.
 * Each change that reloads the app is followed through SplashScreenActivity to MainActivity.
 */
package net.obtavel.edustaff;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import androidx.appcompat.app.AlertDialog;
import helper.DbSqlHelper;
import models.Group;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {
    @Test
    public void settingsTogglePushOpenPrivacyShowVersionAndChangeLanguage() {
        SettingsActivity settings = openSettings();
        assertEquals("Main Campus", text(settings, R.id.txtSchoolBranchName));
        assertEquals("v1.0", text(settings, R.id.txtAppVersion));
        assertTrue(settings.findViewById(R.id.BtnEnglish).isActivated());

        // Turning the switch off sends isPushEnabled "0" to updateSettings, and "0" is stored
        // locally once the Updated toast shows.
        settings.findViewById(R.id.switchNotificationBtn).performClick();
        waitUntil("update toast", () -> "Updated".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", server.lastBody("updateSettings").get("isPushEnabled").getAsString());
        assertEquals("0", prefs().getString("data_push_enabled", null));

        settings.findViewById(R.id.linearPrivacy).performClick();
        WebViewActivity privacy = next(WebViewActivity.class);
        assertEquals("Privacy policy", privacy.getSupportActionBar().getTitle());
        assertEquals("https://bookstore.school-portal.example/PrivacyPolicy",
                shadowOf((WebView) privacy.findViewById(R.id.mWebView)).getLastLoadedUrl());

        // French stores "fr" and restarts the app; the main menu then shows the French tile title
        // Annuaire.
        settings.findViewById(R.id.BtnFrench).performClick();
        assertEquals("fr", prefs().getString("default_language", null));
        next(SplashScreenActivity.class);
        assertTrue(MainMenuTest.tiles(next(MainActivity.class)).contains("Annuaire"));
    }

    @Test
    public void switchingBranchInSettingsRestartsOnlyForAnotherBranch() {
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.linearSchoolBranchName).performClick();
        // Picking the branch already selected starts no activity and keeps 91007013.
        LoginTest.pickRow(settings, "Main Campus");
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals("91007013", prefs().getString("data_selected_school_branch_id", null));

        settings.findViewById(R.id.linearSchoolBranchName).performClick();
        // Picking another branch stores its name and restarts; initialize then sends 91007014, and
        // the subtitle shows user and branch.
        LoginTest.pickRow(settings, "North Campus");
        assertEquals("North Campus", prefs().getString("data_selected_school_branch_name", null));
        next(SplashScreenActivity.class);
        assertEquals("Rami Nasser / North Campus", next(MainActivity.class).getSupportActionBar().getSubtitle());
        assertEquals("91007014", server.lastBody("initialize").get("schoolBranchID").getAsString());
    }

    @Test
    public void signOutLogsOutWipesDataAndReturnsToStart() {
        MainActivity main = resumeAs("7013000001", "91007013");
        // Saving one broadcast list for the branch lets the wipe show up as an empty list after
        // sign-out.
        Group group = new Group();
        group.setId("g1");
        new DbSqlHelper(main).addBroadcast("Parents", new ArrayList<>(Collections.singletonList(group)), "91007013");
        shadowOf(main).clickMenuItem(R.id.action_main);
        SettingsMenuActivity menu = next(SettingsMenuActivity.class);

        menu.findViewById(R.id.signOutRelativeLayout).performClick();
        // Only after the confirmation's positive button does the app send logout with the user id
        // and clear the user, the login key and the saved broadcasts.
        assertEquals("Are you sure you want to log out?", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(SplashScreenActivity.class);
        assertEquals("7013000001", server.lastBody("logout").get("userID").getAsString());
        assertNull(prefs().getString("data_user", null));
        assertNull(prefs().getString("is_logged_in", null));
        assertTrue(new DbSqlHelper(main).getAllBroadcasts("91007013").isEmpty());
        next(LoginActivity.class);
    }

    private static SettingsActivity openSettings() {
        // Stored before resuming so the settings screen has a branch name to show, checked as Main
        // Campus.
        prefs().edit().putString("data_selected_school_branch_name", "Main Campus").commit();
        MainActivity main = resumeAs("7013000001", "91007013");
        shadowOf(main).clickMenuItem(R.id.action_main);
        next(SettingsMenuActivity.class).findViewById(R.id.settingsRelativeLayout).performClick();
        return next(SettingsActivity.class);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }
}
