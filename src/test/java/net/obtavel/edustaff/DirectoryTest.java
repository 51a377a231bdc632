/*
 * Drives the staff directory from the main menu through a Robolectric screen test: the list loads,
 * a search narrows it, a row opens its details, and the call action dials once the phone
 * permission is granted. It then edits the test server's data for the first directory entry. It
 * reopens that entry to show that the details screen reads the server's copy rather than the list
 * row. Each step waits on the shared `server` fixture and on views filled after asynchronous
 * requests.
 */
package net.obtavel.edustaff;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class DirectoryTest extends ScreenTest {

    @Test
    public void listSearchDetailsAndCallAfterThePhonePermission() {
        MainActivity main = resumeAs("7013000001", "91007013");
        tile(main, "Directory");
        DirectoryActivity directory = next(DirectoryActivity.class);
        RecyclerView list = directory.findViewById(R.id.rvDirectory);
        // The list fills only after the server answers, so the test polls for the five rows before
        // it reads the first one.
        waitUntil("directory", () -> rows(list).size() == 5);
        assertEquals(Arrays.asList("Rami Nasser"), rows(list).get(0));

        // An upper-case fragment still matches "Lina Haddad", so the search ignores case and
        // matches inside the name.
        search(directory, "HADD");
        assertEquals(Arrays.asList(Arrays.asList("Lina Haddad")), rows(list));
        tap(list, "Lina Haddad", R.id.rootDirectory);

        DirectoryDetailsActivity details = next(DirectoryDetailsActivity.class);
        waitUntil("details", () -> text(details, R.id.txtSubjects).equals("Science, English"));
        // The details request carries the ID of the tapped row rather than its position.
        assertEquals("7013000003", server.lastBody("getDirectoryDetails").get("teacherID").getAsString());
        assertEquals("Teacher", text(details, R.id.txtPosition));
        assertEquals("Byblos", text(details, R.id.txtAddress));
        assertEquals("Grade 7 A", text(details, R.id.txtClasses));

        details.onOptionsItemSelected(new RoboMenuItem(R.id.action_call));
        // The call action first asks which number to dial; after the pick the screen requests
        // CALL_PHONE instead of dialling.
        pick("Home");
        ShadowActivity.PermissionsRequest asked = shadowOf(details).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CALL_PHONE), Arrays.asList(asked.requestedPermissions));
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        details.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dialled number comes from the "Home" entry picked above, not from the list row.
        assertEquals("tel:+9619000003", call.getDataString());

        // The edit is made while holding the server object's lock, so nothing else synchronized on
        // it reads the entry half changed.
        synchronized (server) {
            JsonObject rami = server.branch("91007013").getAsJsonArray("directory").get(0).getAsJsonObject();
            rami.add("classes", new Gson().toJsonTree(Arrays.asList("Grade 8 B")));
            rami.remove("subjects");
        }
        // Clearing the search brings back the full list, with Rami Nasser again among the rows.
        search(directory, "");
        tap(list, "Rami Nasser", R.id.rootDirectory);
        DirectoryDetailsActivity rami = next(DirectoryDetailsActivity.class);
        waitUntil("server copy", () -> text(rami, R.id.txtClasses).equals("Grade 8 B"));
        // The class row shows because `classes` was added, and the subjects row is hidden because
        // `subjects` was removed.
        assertEquals(View.VISIBLE, rami.findViewById(R.id.linearClass).getVisibility());
        assertEquals(View.GONE, rami.findViewById(R.id.linearSubjects).getVisibility());
    }
}
