// Stands in for an Android device: starts the stand-in portal server, then does Android's part under
// Robolectric and no more. It creates the Application, starts the manifest's launcher activity, runs
// the main looper, starts each activity the app asks for and prints each screen that opens (activity,
// title, visible texts) until the app rests. Run it with: mvn test -Dtest=AppLauncher
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import stubserver.PortalServer;

import java.util.ArrayList;
import java.util.List;

/**
 * Polls every 50 ms for activities the app started, sets each one up with its intent, drains the
 * main looper and prints the screen; the run ends once REST_MILLIS pass with no new screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private static final long REST_MILLIS = 3000;

    @Test
    public void run() throws Exception {
        PortalServer server = PortalServer.start(Integer.getInteger("port", 8080));
        System.setProperty("edustaff.baseUrl", server.baseUrl());
        System.out.println("portal server: " + server.baseUrl());
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Every run gets this same fixed ANDROID_ID, whereas a real device reports an ID of its
        // own.
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "f00dbabe");
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        long quietSince = System.currentTimeMillis();
        while (intent != null || System.currentTimeMillis() - quietSince < REST_MILLIS) {
            if (intent != null) {
                Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                print(activity);
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            intent = Shadows.shadowOf(app).getNextStartedActivity();
        }
        server.stop();
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        for (String text : texts) System.out.println("   " + text);
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) texts.add("- " + list.getAdapter().getItem(i));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
