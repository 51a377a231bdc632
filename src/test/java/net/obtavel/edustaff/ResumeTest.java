package net.obtavel.edustaff;

import android.preference.PreferenceManager;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ResumeTest extends AppTest {
    @Test
    public void loggedInStartResumesThroughInitializeToMainMenu() {
        MainActivity main = resumeAs("7013000001", "91007013");
        assertEquals("push-id-of-this-device", server.lastBody("initialize").get("pushID").getAsString());
        String user = PreferenceManager.getDefaultSharedPreferences(main).getString("data_user", "");
        assertTrue(user, user.contains("manager") || user.contains("7013000001"));
    }
}
