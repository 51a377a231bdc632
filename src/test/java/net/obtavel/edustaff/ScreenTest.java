package net.obtavel.edustaff;

import android.app.Dialog;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Helpers for the screen tests: tapping list rows (screens and list dialogs) by their text. */
@Config(qualifiers = "h800dp") // tall enough to lay out every row of the lists used here
abstract class ScreenTest extends AppTest {

    /** The texts of the TextViews of a list's rows, one list per row. */
    static List<List<String>> rows(RecyclerView list) {
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> row = new ArrayList<>();
            collect(list.getChildAt(i), row);
            rows.add(row);
        }
        return rows;
    }

    /** Waits for the list to show a row holding that text, and taps the row (or its view with clickId). */
    static void tap(RecyclerView list, String text, int clickId) {
        View[] found = new View[1];
        waitUntil("row " + text, () -> (found[0] = row(list, text)) != null);
        View target = clickId == 0 ? found[0] : found[0].findViewById(clickId);
        target.performClick();
        waitUntil("after tapping " + text, () -> true);
    }

    /** Taps the row of the latest dialog's list that shows that text. */
    static void pick(String text) {
        waitUntil("dialog list", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.mRecyclerView) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        tap(dialog.findViewById(R.id.mRecyclerView), text, R.id.rootlinear);
    }

    static void tile(MainActivity main, String title) {
        tap(main.findViewById(R.id.rvMenus), title, R.id.rootMenu);
    }

    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(list.getChildAt(i), texts);
            if (texts.contains(text)) return list.getChildAt(i);
        }
        return null;
    }
}
