package net.obtavel.edustaff;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import stubserver.PortalServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app's screens under Robolectric against the stand-in portal server, fresh for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static PortalServer server;
    private static int port;

    @Before
    public void startServer() {
        server = PortalServer.start(port);
        port = Integer.parseInt(server.baseUrl().replaceAll(".*:", ""));
        System.setProperty("edustaff.baseUrl", server.baseUrl());
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "f00dbabe");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, letting the app's network calls come back. */
    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the app to start the given screen, and starts it as Android would. */
    static <T extends Activity> T next(Class<T> screen) {
        return nextController(screen).get();
    }

    /** Like next(screen), keeping the controller so the test can pause and resume the screen. */
    static <T extends Activity> ActivityController<T> nextController(Class<T> screen) {
        Intent[] started = new Intent[1];
        waitUntil(screen.getSimpleName(), () -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
        return controller(screen, started[0]);
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return controller(screen, intent).get();
    }

    private static <T extends Activity> ActivityController<T> controller(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static <T extends Activity> T launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertNotNull(intent);
        try {
            @SuppressWarnings("unchecked")
            Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return start(screen, intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Stores what a login into the first school leaves behind (session, branch, push id) and starts
     * the app, which resumes through initialize to the main menu.
     */
    static MainActivity resumeAs(String userId, String branchId) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("current_endpoint", server.baseUrl() + "/s1")
                .putString("push_id", "push-id-of-this-device")
                .putString("is_logged_in", "1")
                .putString("data_user", "{\"id\":\"" + userId + "\",\"token\":\"" + server.openSession(userId) + "\"}")
                .putString("data_selected_school_branch_id", branchId)
                .putString("data_selected_school_branch_name", server.branch(branchId).get("name").getAsString())
                .commit();
        launch();
        return next(MainActivity.class);
    }

    /** The texts of every shown TextView of the screen, in layout order. */
    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of the dialog shown last, or null when none is showing. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Types the query into the toolbar's search field. */
    static void search(Activity activity, String query) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
        waitUntil("search " + query, () -> true);
    }
}
