/*
 * Drives the push service under Robolectric and checks what one incoming data message produces:
 * the notification, the broadcasts, and the activities its tap would open. The outcome depends on
 * whether the process reports foreground, which branch the push names, and whether the user is
 * still signed in. Tests call inForeground before each push because the expected tap targets and
 * broadcasts change with it. push clears earlier notifications and broadcast intents, starts the
 * service with a fresh start id, waits until the service stops itself, and returns notification 0.
 * broadcasts and screens then turn intents into action and class names for comparison.
 */
package net.obtavel.edustaff;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import service.MyFirebaseMessagingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends ScreenTest {
    /**
     * Raised before every push, so each startCommand in a test gets a new start id.
     */
    private int startId;

    @Test
    public void messagePushInBackgroundPostsANotificationThatOpensTheChat() {
        resumeAs("7013000001", "91007013");
        // In the background a same-branch message sends only the last-message broadcast, and its
        // tap rebuilds a back stack Main, ChatList, Chat.
        inForeground(false);
        Notification n = push("message", "91007013", "g3");
        assertEquals("EduStaff", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New message from Maya", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MyFirebaseMessagingService.Companion.getANDROID_CHANNEL_ID(), n.getChannelId());
        assertEquals(Arrays.asList("ON_LAST_MESSAGE_CHANGE_FILTER"), broadcasts());
        // The shadow of the PendingIntent exposes the intents it would launch, in stack order.
        Intent[] taps = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(Arrays.asList(MainActivity.class.getName(), ChatListActivity.class.getName(), ChatActivity.class.getName()),
                screens(taps));
        // Starts the chat from taps[2], the last intent in the stack; it must carry group g3,
        // which shows up as groupID in the getGroupMessages request.
        ChatActivity chat = start(ChatActivity.class, taps[2]);
        waitUntil("chat", () -> server.lastBody("getGroupMessages") != null);
        assertEquals("g3", server.lastBody("getGroupMessages").get("groupID").getAsString());
        waitUntil("title", () -> "Grade 7 teachers".equals(chat.getSupportActionBar().getTitle()));
    }

    @Test
    public void pushFromAnotherBranchSelectsThatBranchOnlyWhenItsTapRestartsTheApp() {
        resumeAs("7013000001", "91007013");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        inForeground(false);
        // The push names branch 91007014 while 91007013 is selected, so the selection stays put
        // and the tap only restarts through SplashScreenActivity, with no broadcasts.
        Notification n = push("message", "91007014", "g5");
        assertEquals("91007013", prefs.getString("data_selected_school_branch_id", null));
        assertEquals(Arrays.asList(SplashScreenActivity.class.getName()), screens(shadowOf(n.contentIntent).getSavedIntents()));
        assertEquals(Collections.emptyList(), broadcasts());
        // Only starting the splash with the tap intent switches the branch id and stores its name,
        // North Campus.
        start(SplashScreenActivity.class, shadowOf(n.contentIntent).getSavedIntent());
        assertEquals("91007014", prefs.getString("data_selected_school_branch_id", null));
        assertEquals("North Campus", prefs.getString("data_selected_school_branch_name", null));
        next(MainActivity.class);

        // The rule holds in the foreground too: after the switch, 91007013 is now the other branch
        // and again only restarts.
        inForeground(true);
        n = push("message", "91007013", "g1");
        assertEquals("91007014", prefs.getString("data_selected_school_branch_id", null));
        assertEquals(Arrays.asList(SplashScreenActivity.class.getName()), screens(shadowOf(n.contentIntent).getSavedIntents()));
        assertEquals(Collections.emptyList(), broadcasts());
        start(SplashScreenActivity.class, shadowOf(n.contentIntent).getSavedIntent());
        assertEquals("91007013", prefs.getString("data_selected_school_branch_id", null));
        assertEquals("Main Campus", prefs.getString("data_selected_school_branch_name", null));
    }

    @Test
    public void inForegroundAMessageIsBroadcastAndTapsOpenTheChatListOtherTypesByState() {
        resumeAs("7013000001", "91007013");
        inForeground(true);
        Notification n = push("message", "91007013", "g1");
        // A foreground message sends two broadcasts in this order; index 1 is the message-received
        // one whose extras are checked next.
        assertEquals(Arrays.asList("ON_LAST_MESSAGE_CHANGE_FILTER", "ON_MESSAGE_RECEIVED_NOTIFICATION_FILTER"), broadcasts());
        Intent received = shadowOf(app()).getBroadcastIntents().get(1);
        assertEquals("m10", received.getStringExtra("messageID"));
        assertEquals("g1", received.getStringExtra("groupsID"));
        // The text stays URL-encoded exactly as it arrived in the payload.
        assertEquals("Hello%20all", received.getStringExtra("message"));
        assertEquals(app().getPackageName(), received.getPackage());
        assertEquals(Arrays.asList(ChatListActivity.class.getName()), screens(shadowOf(n.contentIntent).getSavedIntents()));

        // A news push opens the chat list in the foreground but MainActivity in the background,
        // and sends no broadcasts either way.
        n = push("news", "91007013", "g1");
        assertEquals(Arrays.asList(ChatListActivity.class.getName()), screens(shadowOf(n.contentIntent).getSavedIntents()));
        inForeground(false);
        n = push("news", "91007013", "g1");
        assertEquals(Arrays.asList(MainActivity.class.getName()), screens(shadowOf(n.contentIntent).getSavedIntents()));
        assertEquals(Collections.emptyList(), broadcasts());

        // Once is_logged_in is removed, nothing is posted, so notification 0 is null.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().remove("is_logged_in").commit();
        assertNull(push("message", "91007013", "g1"));
    }

    private static void inForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app().getPackageName(), 1, null);
        // IMPORTANCE_CACHED is used as the background state; the list holds only this one process.
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /** Delivers a data message as the push service does, and returns the notification posted (or null). */
    private Notification push(String type, String branchId, String groups) {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Without these resets, getNotification(0) and broadcasts() could return output from an
        // earlier push.
        manager.cancelAll();
        shadowOf(app()).clearBroadcastIntents();
        String message = "{\"aps\":{\"alert\":\"New message from Maya\",\"type\":\"" + type + "\",\"message\":{\"schoolBranchID\":\""
                + branchId + "\",\"groupsID\":\"" + groups + "\",\"messageID\":\"m10\",\"userID\":\"7013000005\","
                + "\"fullName\":\"Maya Aoun\",\"message\":\"Hello%20all\",\"attachment\":\"\"}}}";
        Intent data = new Intent(app(), MyFirebaseMessagingService.class).putExtra("message", message);
        ServiceController<MyFirebaseMessagingService> service =
                Robolectric.buildService(MyFirebaseMessagingService.class, data).create().startCommand(0, ++startId);
        // Handling finishes only when the service calls stopSelf, so the result is read after
        // that.
        waitUntil("push handled", () -> shadowOf(service.get()).isStoppedBySelf());
        return shadowOf(manager).getNotification(0);
    }

    private static List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent i : shadowOf(app()).getBroadcastIntents()) actions.add(i.getAction());
        return actions;
    }

    private static List<String> screens(Intent[] intents) {
        List<String> names = new ArrayList<>();
        // Each intent needs an explicit component; otherwise getComponent returns null and this
        // line throws.
        for (Intent i : intents) names.add(i.getComponent().getClassName());
        return names;
    }
}
