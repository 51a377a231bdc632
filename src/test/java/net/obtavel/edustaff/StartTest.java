package net.obtavel.edustaff;

import android.app.Activity;
import android.widget.Spinner;
import android.widget.TextView;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {
    @Test
    public void startShowsCopyrightYearThenLoginWithSchools() {
        Activity splash = launch();
        assertTrue(splash instanceof SplashScreenActivity);
        assertTrue(app() instanceof MyApplication);
        String copyright = ((TextView) splash.findViewById(R.id.copyright)).getText().toString();
        // The year comes from the device clock, so the expected value is read with Calendar too.
        assertTrue(copyright, copyright.contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));

        LoginActivity login = next(LoginActivity.class);
        Spinner schools = login.findViewById(R.id.schoolSelect);
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < schools.getAdapter().getCount(); i++) items.add(schools.getAdapter().getItem(i));
        assertTrue(items.toString(), items.containsAll(Arrays.asList("Cedar Hill School", "Lakeside Academy")));
    }
}
