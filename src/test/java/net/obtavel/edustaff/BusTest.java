/*
 * Drives the bus tracking screen, opened from the main menu tile, against the server's bus data
 * for branch 91007013. The list test searches, then changes the server's data inside
 * synchronized(server) blocks and pulls to refresh, so the reload must pick up the change. It
 * forces a failing status to reach the retry dialog. It grants the phone permission by hand to
 * reach the call intent. It opens the details screen, which shows the driver's position and raises
 * an alert for a finished trip.
 */
package net.obtavel.edustaff;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.gson.JsonObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BusTest extends ScreenTest {

    @Test
    public void listSearchRefreshCallDetailsOnTheMapAndFinishedTrip() {
        MainActivity main = resumeAs("7013000001", "91007013");
        tile(main, "Bus tracking");
        BusTrackingActivity buses = next(BusTrackingActivity.class);
        RecyclerView list = buses.findViewById(R.id.rvBuses);
        // Three buses load; the third has no trip, and its row shows the trip_not_available text
        // instead of trip data.
        waitUntil("buses", () -> rows(list).size() == 3);
        assertTrue(rows(list).get(0).containsAll(Arrays.asList("Bus A", "12")));
        assertTrue(rows(list).get(2).contains(buses.getString(R.string.trip_not_available)));

        // The digits "17" leave only Bus B, whose name does not contain them, so the search
        // matches more than the bus name.
        search(buses, "17");
        assertEquals(1, rows(list).size());
        assertTrue(rows(list).get(0).contains("Bus B"));
        search(buses, "Bus B");
        assertEquals(1, rows(list).size());
        search(buses, "21");
        // The only bus that matches "21" has no last update, and its row shows an empty string
        // there rather than a placeholder.
        assertEquals("", ((TextView) list.getChildAt(0).findViewById(R.id.txtLastTimeUpdated)).getText().toString());
        search(buses, "");

        synchronized (server) {
            server.branch("91007013").getAsJsonArray("buses").get(2).getAsJsonObject().addProperty("busName", "Bus D");
        }
        refresh(buses);
        waitUntil("refreshed", () -> rows(list).size() == 3 && rows(list).get(2).contains("Bus D"));
        // Two getBuses requests in all: the first load and this refresh.
        assertEquals(2, server.requests().stream().filter(r -> r.name.equals("getBuses")).count());
        // Status 500 empties the list and brings up the connection dialog; the forced status is
        // cleared before the positive button is tapped so the retried load succeeds.
        server.forceStatus("getBuses", 500);
        refresh(buses);
        waitUntil("retry dialog", () -> "Please check your internet connection".equals(dialogMessage()));
        assertEquals(0, list.getAdapter().getItemCount());
        server.clearForcedStatus();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("reloaded", () -> rows(list).size() == 3);
        tap(list, "Bus D", R.id.rootRowBus);
        // Bus D has no trip, so tapping its row starts no screen.
        assertNull(shadowOf(app()).getNextStartedActivity());

        tap(list, "Bus A", R.id.linearCall);
        ShadowActivity.PermissionsRequest asked = shadowOf(buses).getLastRequestedPermission();
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The screen only asks for CALL_PHONE; the test grants it and replays the permission
        // callback itself, after which the call intent to the driver's number is started.
        buses.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+9613111111", call.getDataString());

        tap(list, "Bus A", R.id.rootRowBus);
        BusTrackingDetailsActivity details = next(BusTrackingDetailsActivity.class);
        waitUntil("bus on the map", () -> texts(details).contains("Driver location: 33.8938, 35.5018"));
        // The details screen fetches the bus by the trip id of the tapped row, "t7" for Bus A.
        assertEquals("t7", server.lastBody("getBus").get("tripID").getAsString());
        assertEquals("Georges Karam", text(details, R.id.txtBusDriver));
        assertTrue(texts(details).contains("33.8938, 35.5018 (zoom 15.0)"));
        synchronized (server) {
            JsonObject trip = server.branch("91007013").getAsJsonArray("buses").get(0).getAsJsonObject().getAsJsonObject("trip");
            trip.addProperty("latitude", "33.9000");
        }
        // After the server's latitude becomes "33.9000", the refresh shows "33.9", so the value is
        // read as a number and loses its trailing zeros. Only one "Driver location" text remains
        // afterwards, so the old marker is replaced, not joined by a new one.
        refresh(details);
        waitUntil("bus moved", () -> texts(details).contains("33.9, 35.5018 (zoom 15.0)"));
        assertEquals(Arrays.asList("Driver location: 33.9, 35.5018"),
                texts(details).stream().filter(t -> t.startsWith("Driver location")).collect(Collectors.toList()));

        tap(list, "Bus B", R.id.rootRowBus);
        BusTrackingDetailsActivity finished = next(BusTrackingDetailsActivity.class);
        waitUntil("trip finished", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        // Bus B's trip is finished, so its details screen shows the trip_finished alert, and its
        // neutral button closes the screen.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(finished.getString(R.string.trip_finished), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitUntil("details closed", finished::isFinishing);
    }

    /** Pulls the screen's list down, as the user does to refresh it. */
    private static void refresh(Activity activity) {
        // SwipeRefreshLayout calls its listener only from a user's drag, and setRefreshing(true)
        // alone never calls it. The private mListener field is therefore read by reflection and
        // called directly, and a missing field fails the test with an AssertionError. The spinner
        // is set first so that waiting for it to clear marks the end of the screen's reload.
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        try {
            java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            swipe.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        waitUntil("refresh done", () -> !swipe.isRefreshing());
    }
}
