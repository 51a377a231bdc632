/*
 * Exercises the login screen: required-field errors, a refused password, then success with one or
 * with several school branches. `signIn` stores a push ID, launches the app, picks the school from
 * an alert dialog and submits. `pickRow` polls the list dialog fragments until a branch row can be
 * tapped. `click` and `find` are view-tree helpers that other tests also use: `find` returns the
 * first view of a type, optionally with a given text, in depth-first order. `click` then climbs
 * from a found label to the nearest ancestor that has a click listener.
 */
package net.obtavel.edustaff;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import fragments.ListDialogFragment;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class LoginTest extends AppTest {
    @Test
    public void loginWithSeveralBranchesPicksBranchThenInitializes() {
        LoginActivity login = signIn("Cedar Hill School", "manager", "manager123");
        // With several branches the login shows a branch list, and nothing moves on until a row is
        // picked.
        pickRow(login, "North Campus");
        assertEquals("manager", server.lastBody("login").get("username").getAsString());
        // The push ID stored by `signIn` is sent with the login request.
        assertEquals("push-id-of-this-device", server.lastBody("login").get("pushID").getAsString());
        next(SplashScreenActivity.class);
        MainActivity main = next(MainActivity.class);
        // The initialize request uses the ID of the branch picked, not of the first one.
        assertEquals("91007014", server.lastBody("initialize").get("schoolBranchID").getAsString());
        assertEquals("Rami Nasser / North Campus", main.getSupportActionBar().getSubtitle());
    }

    @Test
    public void loginFlagsEmptyFieldsAndWrongPasswordThenOneBranchGoesToMainMenu() {
        launch();
        LoginActivity login = next(LoginActivity.class);
        // With every field empty, the tap shows three errors and sends no login request.
        login.findViewById(R.id.BtnSignin).performClick();
        assertEquals("This field is required", text(login, R.id.txtEmailError));
        assertEquals("This field is required", text(login, R.id.txtPasswordError));
        assertEquals("You must select a school", text(login, R.id.selectSchoolError));
        assertNull(server.lastBody("login"));

        chooseSchool(login, "Cedar Hill School");
        ((EditText) login.findViewById(R.id.editUsername)).setText("teacher");
        ((EditText) login.findViewById(R.id.editPassword)).setText("wrong");
        login.findViewById(R.id.BtnSignin).performClick();
        waitUntil("wrong password alert", () -> "Wrong username or password".equals(dialogMessage()));
        // A filled username clears its error, and a refused login stores no logged-in flag.
        assertEquals(View.GONE, login.findViewById(R.id.txtEmailError).getVisibility());
        assertNull(PreferenceManager.getDefaultSharedPreferences(login).getString("is_logged_in", null));

        ((EditText) login.findViewById(R.id.editPassword)).setText("teacher123");
        login.findViewById(R.id.BtnSignin).performClick();
        MainActivity main = next(MainActivity.class);
        assertEquals("Lina Haddad / Main Campus", main.getSupportActionBar().getSubtitle());
        // With a single branch no picker appears, and that branch's ID is stored as the selected
        // one.
        assertEquals("91007013", PreferenceManager.getDefaultSharedPreferences(main).getString("data_selected_school_branch_id", null));
    }

    /** Starts the app with a push id stored, picks the school and signs in. */
    static LoginActivity signIn(String school, String username, String password) {
        // `commit` writes synchronously, so the push ID is stored before the app starts and reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("push_id", "push-id-of-this-device").commit();
        launch();
        LoginActivity login = next(LoginActivity.class);
        chooseSchool(login, school);
        ((EditText) login.findViewById(R.id.editUsername)).setText(username);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        login.findViewById(R.id.BtnSignin).performClick();
        return login;
    }

    static void chooseSchool(LoginActivity login, String school) {
        login.findViewById(R.id.schoolSelect).performClick();
        Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is compared with the name through `String.equals`, so only items
            // equal to that string match.
            if (school.equals(list.getAdapter().getItem(i))) list.performItemClick(null, i, i);
        }
        // The selection is set after the click is handled, so the test waits for it.
        waitUntil("school chosen", () -> login.getSelectedSchool() != null);
    }

    /** Waits for the list dialog of the screen to show the row, then taps it. */
    static void pickRow(FragmentActivity activity, String row) {
        // Until the dialog shows the row, `click` returns false and the condition is tried again.
        waitUntil("row " + row, () -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof ListDialogFragment && ((ListDialogFragment) f).getDialog() != null
                        && click(((ListDialogFragment) f).getDialog().getWindow().getDecorView(), row)) return true;
            }
            return false;
        });
    }

    /** Taps the nearest clickable view around the shown text; false when the text is not shown. */
    static boolean click(View root, String text) {
        TextView label = find(root, TextView.class, text);
        if (label == null) return false;
        View v = label;
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        return true;
    }

    static <T extends View> T find(View root, Class<T> type) {
        // With no text given, the first view of the type is returned, such as the dialog's only
        // `ListView`.
        return find(root, type, null);
    }

    static <T extends View> T find(View root, Class<T> type, String text) {
        // Parents are checked before their children, so the first match in depth-first order wins;
        // when text is given, the matching view is cast to `TextView`.
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
