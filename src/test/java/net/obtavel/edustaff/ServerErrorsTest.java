/*
 * Puts the app against the test server's error answers and checks how it reacts to each. The
 * reactions are a maintenance screen, an alert whose neutral button closes the splash, a logout to
 * the login screen with a toast, a non-cancelable update dialog that opens the store, and a retry
 * dialog. resume seeds default preferences as a signed-in user with a chosen token and branch,
 * then launches, so each case starts at the splash screen. Server records are edited under the
 * server's lock, and forced statuses are cleared before the retry tap so the repeated request can
 * succeed.
 */
package net.obtavel.edustaff;

import android.content.Intent;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AlertDialog;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ServerErrorsTest extends AppTest {
    @Test
    public void maintenanceAnswerShowsMaintenanceScreen() {
        LoginTest.signIn("Lakeside Academy", "manager", "manager123");
        UnderMaintenanceActivity maintenance = next(UnderMaintenanceActivity.class);
        assertEquals("The service is under maintenance. Please try again later.", text(maintenance, R.id.txtMaintenance));
    }

    @Test
    public void badRequestAndUnauthorizedAlertsCloseTheScreen() {
        // User 7013000003 on branch 91007014 gets the not-authorized alert; a forced 400 on
        // initialize gives the generic server-problem alert instead.
        alertClosesScreen(resume("7013000003", server.openSession("7013000003"), "91007014"), "You are not authorized to access this");
        server.forceStatus("initialize", 400);
        alertClosesScreen(resume("7013000001", server.openSession("7013000001"), "91007013"), "A server problem occurred. Please try again later.");
    }

    @Test
    public void expiredSessionInactiveUserAndInactiveSchoolLogOutToStart() {
        // The token "expired" did not come from openSession, so the server answers with the
        // session-expired case.
        resume("7013000001", "expired", "91007013");
        loggedOutToStart("Your session has expired. Please log in again.");
        resume("7013000004", server.openSession("7013000004"), "91007013");
        loggedOutToStart("Your account is inactive");
        // The school record is edited under the server's lock before the next resume reads it.
        synchronized (server) { server.school("s1").addProperty("active", false); }
        resume("7013000001", server.openSession("7013000001"), "91007013");
        loggedOutToStart("Your school account is inactive");
    }

    @Test
    public void outdatedAppMustUpdateFromTheStore() {
        // A minimum of 2.0 is above the v1.0 the app reports, so it must update before going on.
        synchronized (server) { server.state().addProperty("minAppVersion", "2.0"); }
        launch();
        waitUntil("update dialog", () -> "A new version is available. Please update the app to continue.".equals(dialogMessage()));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog cannot be dismissed; its positive button is the only way on, and it opens the
        // store page for this package.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] store = new Intent[1];
        waitUntil("store", () -> (store[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, store[0].getAction());
        assertEquals("market://details?id=net.obtavel.edustaff", store[0].getDataString());
    }

    @Test
    public void otherStatusOffersRetry() {
        // A 500 on the school list at start gives the retry dialog; after the status is cleared,
        // retry runs the splash again and reaches login.
        server.forceStatus("getAllSchools.php", 500);
        launch();
        waitUntil("retry dialog at start", () -> "Please check your internet connection".equals(dialogMessage()));
        server.clearForcedStatus();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(SplashScreenActivity.class);
        next(LoginActivity.class);

        // The same retry path applies to sign-in, and after retry it reaches MainActivity.
        server.forceStatus("login", 500);
        LoginTest.signIn("Cedar Hill School", "teacher", "teacher123");
        waitUntil("retry dialog", () -> "Please check your internet connection".equals(dialogMessage()));
        server.clearForcedStatus();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(MainActivity.class);
    }

    private static void alertClosesScreen(SplashScreenActivity splash, String message) {
        waitUntil(message, () -> message.equals(dialogMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitUntil("screen closed", splash::isFinishing);
    }

    private static void loggedOutToStart(String toast) {
        waitUntil(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
        // Logout removes the is_logged_in key entirely rather than setting it to another value.
        assertNull(PreferenceManager.getDefaultSharedPreferences(app()).getString("is_logged_in", null));
        next(SplashScreenActivity.class);
        next(LoginActivity.class);
    }

    private static SplashScreenActivity resume(String userId, String token, String branchId) {
        // commit writes synchronously, so the values are in place before launch reads them.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("current_endpoint", server.baseUrl() + "/s1")
                .putString("push_id", "push-id-of-this-device")
                .putString("is_logged_in", "1")
                .putString("data_user", "{\"id\":\"" + userId + "\",\"token\":\"" + token + "\"}")
                .putString("data_selected_school_branch_id", branchId)
                .commit();
        return launch();
    }
}
