/*
 * Robolectric tests that drive the agenda screens from the main menu through the filter, and check
 * both what the screens show and the request bodies the test server received. openAgenda is the
 * shared way in. The calendar is read through day and days, which find day cells by their content
 * description, and through dots, which replays a cell's LineBackgroundSpans onto a Canvas that
 * only records each circle's colour. A test that changes the server's data does so before
 * openAgenda, so the first agenda request already sees it.
 */
package net.obtavel.edustaff;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Spanned;
import android.text.style.LineBackgroundSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AgendaTest extends ScreenTest {

    @Test
    public void filterShowsMarkedCalendarDayEventsWeekModeAndRefilters() {
        AgendaActivity agenda = openAgenda();
        // The first agenda request carries the picked date and class id.
        JsonObject sent = server.lastBody("getAgenda");
        assertEquals("2024-03-04", sent.get("fromDate").getAsString());
        assertEquals("c1", sent.get("classID").getAsString());
        assertEquals("Grade 7 A", agenda.getSupportActionBar().getSubtitle());
        // The 4th has one homework mark and the 6th an exam and a project mark, in that order; the
        // 5th, with no events, has none.
        assertEquals(Arrays.asList(color(R.color.colorAgendaHomework)), dots(day(agenda, "2024-03-04")));
        assertEquals(Arrays.asList(color(R.color.colorAgendaExam), color(R.color.colorAgendaProject)),
                dots(day(agenda, "2024-03-06")));
        assertEquals(Arrays.asList(), dots(day(agenda, "2024-03-05")));
        // The list starts with the events of the picked date only; each row reads as date, class,
        // a "|" separator, type and subject.
        assertEquals(Arrays.asList(Arrays.asList("4 Mar", "Grade 7 A", "|", "Homework", "Maths")), events(agenda));

        // Tapping a day cell replaces the list with that day's events.
        day(agenda, "2024-03-06").performClick();
        assertEquals(Arrays.asList(Arrays.asList("6 Mar", "Grade 7 A", "|", "Exam", "Science"),
                Arrays.asList("6 Mar", "Grade 7 A", "|", "Project", "English")), events(agenda));

        // The arrow starts activated with the whole month shown; one tap shrinks the calendar to
        // the 7 days of the selected day's week, and a second brings back the month from the 1st
        // to the 31st.
        assertTrue(agenda.findViewById(R.id.toggleArrow).isActivated());
        agenda.findViewById(R.id.toggleArrow).performClick();
        assertFalse(agenda.findViewById(R.id.toggleArrow).isActivated());
        assertEquals(7, days(agenda).size());
        assertTrue(days(agenda).contains("2024-03-06"));
        agenda.findViewById(R.id.toggleArrow).performClick();
        assertTrue(days(agenda).containsAll(Arrays.asList("2024-03-01", "2024-03-31")));

        // The filter opened from the menu still shows the chosen class.
        agenda.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        AgendaFilterActivity filter = next(AgendaFilterActivity.class);
        assertEquals("Grade 7 A", text(filter, R.id.txtClass));
        filter.findViewById(R.id.linearLayoutSubject).performClick();
        pick("Maths");
        filter.findViewById(R.id.BtnShowAgenda).performClick();
        assertTrue(filter.isFinishing());
        // The filter's result is handed back to the agenda by hand through receiveResult, using
        // the filter's own intent and result.
        shadowOf(agenda).receiveResult(filter.getIntent(), Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        // The new request, now with subject sb1 for Maths, is awaited before the list is checked.
        waitUntil("agenda of Maths", () -> server.lastBody("getAgenda").get("subjectID").getAsString().equals("sb1"));
        waitUntil("list", () -> events(agenda).size() == 1);
        assertEquals(Arrays.asList(Arrays.asList("4 Mar", "Grade 7 A", "|", "Homework", "Maths")), events(agenda));
        assertEquals(Arrays.asList(color(R.color.colorAgendaHomework)), dots(day(agenda, "2024-03-04")));
        // With only Maths events left, the 6th loses its exam and project marks.
        assertEquals(Arrays.asList(), dots(day(agenda, "2024-03-06")));
    }

    /**
     * Goes from the homework row to its details, then from the attachment icon to the web view,
     * which loads the file's URL inside an embedded document viewer.
     */
    @Test
    public void eventDetailsOpenTheAttachmentInTheWebView() {
        AgendaActivity agenda = openAgenda();
        tap(agenda.findViewById(R.id.rvAgendas), "Homework", R.id.rootAgenda);
        AgendaDetailsActivity details = next(AgendaDetailsActivity.class);
        assertEquals("Exercises 1-4 page 52", text(details, R.id.txtAgendaDescription));
        assertEquals("Homework", text(details, R.id.txtAgendaType));
        assertEquals("Maths", text(details, R.id.txtSubject));
        // The type text takes the same homework colour as its calendar mark.
        assertEquals(color(R.color.colorAgendaHomework), ((TextView) details.findViewById(R.id.txtAgendaType)).getCurrentTextColor());
        details.findViewById(R.id.ivAttachment).performClick();
        WebViewActivity web = next(WebViewActivity.class);
        assertEquals("https://docs.google.com/gview?embedded=true&url=" + server.baseUrl() + "/files/homework-fractions.pdf",
                shadowOf((WebView) web.findViewById(R.id.mWebView)).getLastLoadedUrl());
    }

    /**
     * Checks that type names match in any case or plural form, that each colour marks a day once
     * however many events share it, and that a type with no colour gets no mark but is still
     * listed.
     */
    @Test
    public void marksTakeEachTypeColourOnceInAnyCaseAndADayShowsOnlyItsOwnEvents() {
        // Events are added under the server's lock and before the agenda opens, so the first
        // request returns them.
        synchronized (server) {
            com.google.gson.JsonArray events = server.branch("91007013").getAsJsonArray("agenda");
            events.add(event("2024-03-06", "QUIZ"));
            events.add(event("2024-03-06", "exams"));
            events.add(event("2024-03-14", "Communication"));
            events.add(event("2024-03-14", "Presentation"));
            events.add(event("2024-03-14", "fieldtrip"));
        }
        AgendaActivity agenda = openAgenda();
        // The 6th already had an exam and a project; the added QUIZ adds a quiz mark, and exams
        // adds no second exam mark.
        assertEquals(Arrays.asList(color(R.color.colorAgendaExam), color(R.color.colorAgendaProject), color(R.color.colorAgendaQuiz)),
                dots(day(agenda, "2024-03-06")));
        // Of the three types added on the 14th, fieldtrip has no mark, so only two dots show.
        assertEquals(Arrays.asList(color(R.color.colorAgendaCommunication), color(R.color.colorAgendaPresentation)),
                dots(day(agenda, "2024-03-14")));
        // The 11th, where nothing was added, keeps the quiz mark it gets from the server's
        // existing data.
        assertEquals(Arrays.asList(color(R.color.colorAgendaQuiz)), dots(day(agenda, "2024-03-11")));

        day(agenda, "2024-03-14").performClick();
        List<List<String>> shown = events(agenda);
        // All three events of the 14th are listed, fieldtrip included.
        assertEquals(3, shown.size());
        assertEquals("Communication", shown.get(0).get(3));
        assertEquals("Presentation", shown.get(1).get(3));
        day(agenda, "2024-03-05").performClick();
        assertEquals(0, events(agenda).size());
        day(agenda, "2024-03-13").performClick();
        // The 13th's first row is a Presentation, though none was added there, so it comes from
        // the server's existing data.
        assertEquals("Presentation", events(agenda).get(0).get(3));
    }

    /**
     * The filter is started straight from an intent with a date and class but no loaded subjects,
     * so tapping the subject row only shows the no-data toast.
     */
    @Test
    public void restoredFilterWithoutSubjectsHasNoSubjectToPick() {
        AgendaFilterActivity filter = start(AgendaFilterActivity.class, new Intent(app(), AgendaFilterActivity.class)
                .putExtra("filter_date", "2024-03-04").putExtra("filter_class_id", "c1"));
        filter.findViewById(R.id.linearLayoutSubject).performClick();
        assertEquals(filter.getString(R.string.no_data_found), ShadowToast.getTextOfLatestToast());
    }

    /** From the main menu through the filter: 4 March 2024, class Grade 7 A, no subject. */
    private AgendaActivity openAgenda() {
        MainActivity main = resumeAs("7013000001", "91007013");
        tile(main, "Agenda");
        AgendaFilterActivity filter = next(AgendaFilterActivity.class);
        filter.findViewById(R.id.linearLayoutDate).performClick();
        waitUntil("date picker", () -> ShadowDialog.getLatestDialog() != null);
        // DatePicker months count from 0, so updateDate(2024, 2, 4) on the next line picks 4
        // March.
        Dialog picker = ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(2024, 2, 4);
        picker.findViewById(R.id.positiveButton).performClick();
        assertEquals("2024-03-04", text(filter, R.id.txtDate));
        filter.findViewById(R.id.linearLayoutClass).performClick();
        pick("Grade 7 A");
        // The subject row only becomes visible once the class's subjects have loaded.
        waitUntil("subjects", () -> filter.findViewById(R.id.linearLayoutSubject).getVisibility() == View.VISIBLE);
        // The subjects request carries the id of the picked class.
        assertEquals("c1", server.lastBody("getClassSubjects").get("classID").getAsString());
        filter.findViewById(R.id.BtnShowAgenda).performClick();
        AgendaActivity agenda = next(AgendaActivity.class);
        // The agenda counts as loaded once its list has an adapter.
        waitUntil("agenda", () -> ((RecyclerView) agenda.findViewById(R.id.rvAgendas)).getAdapter() != null);
        return agenda;
    }

    /**
     * Builds one agenda event in the server's JSON shape for class c1 and subject sb1, so it shows
     * under the opened class and survives the Maths filter; the id joins date and type, for
     * example x2024-03-14fieldtrip, so each one is distinct.
     */
    private static JsonObject event(String date, String type) {
        JsonObject e = new JsonObject();
        e.addProperty("id", "x" + date + type);
        e.addProperty("date", date);
        e.addProperty("type", type);
        e.addProperty("details", type);
        e.addProperty("classID", "c1");
        e.addProperty("subjectID", "sb1");
        return e;
    }

    private static List<List<String>> events(AgendaActivity agenda) {
        waitUntil("rows", () -> true);
        return rows(agenda.findViewById(R.id.rvAgendas));
    }

    /**
     * Resolves a colour resource to the ARGB int that Paint and TextView report, so values compare
     * directly.
     */
    private static int color(int id) {
        return ContextCompat.getColor(app(), id);
    }

    /** The calendar's day cells shown, by date. */
    private static List<String> days(AgendaActivity agenda) {
        // Collects the calendar's date cells; in week mode this gives 7 entries.
        List<TextView> cells = new ArrayList<>();
        cells(agenda.findViewById(R.id.calendarView), cells);
        List<String> dates = new ArrayList<>();
        for (TextView cell : cells) dates.add(cell.getContentDescription().toString());
        return dates;
    }

    private static TextView day(AgendaActivity agenda, String date) {
        List<TextView> cells = new ArrayList<>();
        cells(agenda.findViewById(R.id.calendarView), cells);
        // A date with no cell on screen fails the test with that date in the message.
        for (TextView cell : cells) if (cell.getContentDescription().toString().equals(date)) return cell;
        throw new AssertionError("no day " + date);
    }

    private static void cells(View view, List<TextView> cells) {
        // A depth-first walk that keeps every TextView with a content description, which the
        // calendar's day cells carry as their date.
        if (view instanceof TextView && view.getContentDescription() != null) cells.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) cells(((ViewGroup) view).getChildAt(i), cells);
    }

    /** The colours of the marks drawn under a day cell's number. */
    private static List<Integer> dots(TextView cell) {
        List<Integer> colors = new ArrayList<>();
        CharSequence text = cell.getText();
        // A cell whose text carries no spans has no marks, and the empty-list checks rely on that.
        if (!(text instanceof Spanned)) return colors;
        // The Canvas records only the colour of each circle drawn, in drawing order.
        Canvas canvas = new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                colors.add(paint.getColor());
            }
        };
        for (LineBackgroundSpan span : ((Spanned) text).getSpans(0, text.length(), LineBackgroundSpan.class))
            span.drawBackground(canvas, new Paint(), 0, 100, 0, 10, 20, text, 0, text.length(), 0);
        return colors;
    }
}
