/*
 * Checks that starting while already signed in sends initialize with this device's push id and
 * reaches MainActivity. The answer's user, classes, social links, branches and new-messages flag
 * then end up in default preferences.
 */
package net.obtavel.edustaff;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ResumeTest extends AppTest {
    @Test
    public void loggedInStartResumesThroughInitializeToMainMenu() {
        MainActivity main = resumeAs("7013000001", "91007013");
        assertEquals("push-id-of-this-device", server.lastBody("initialize").get("pushID").getAsString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertTrue(prefs.getString("data_user", "").contains("Rami"));
        assertTrue(prefs.getString("data_classes", "").contains("Grade 7 A"));
        assertTrue(prefs.getString("data_social_media", "").contains("https://facebook.com/cedarhill"));
        assertTrue(prefs.getString("data_schoolbranches", "").contains("North Campus"));
        // The flag is kept as the string "true", not as a boolean.
        assertEquals("true", prefs.getString("data_has_new_messages", null));
    }
}
