/*
 * Walks the grades flow: the filter screen picks a class and then a student, and the grades screen
 * shows exam and quiz tabs that each load their own list for that student. The first test checks
 * the expanded rows, and that a bound exam with no class average shows an empty average cell. The
 * second empties the stored class list to see an empty picker. It then holds the server lock while
 * the grades screen opens and is destroyed, so both tabs' answers arrive only after the screen is
 * gone. The helpers find a tab's list or progress view by the fragment's class.
 */
package net.obtavel.edustaff;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import adapter.ExamChildViewHolder;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import fragments.ExamsFragment;
import fragments.QuizzesFragment;
import models.Exam;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class GradesTest extends ScreenTest {

    @Test
    public void classThenStudentShowsExamsAndQuizzesTabs() {
        MainActivity main = resumeAs("7013000001", "91007013");
        tile(main, "Grades");
        showGradesOfAdam(next(GradesFilterActivity.class));

        GradesActivity grades = next(GradesActivity.class);
        RecyclerView exams = list(grades, ExamsFragment.class);
        // Only the two term headers show until one is tapped.
        waitUntil("exams", () -> rows(exams).size() == 2);
        assertEquals("st1", server.lastBody("getExams").get("studentID").getAsString());
        // Expanding "First term" lays out its subjects and summary lines, bringing the list to ten
        // rows.
        tap(exams, "First term", 0);
        List<List<String>> rows = rows(exams);
        assertEquals(10, rows.size());
        // Each subject row reads name, student grade and class average; row 2 is Maths.
        assertEquals(Arrays.asList("Maths", "16/20", "13.5/20"), rows.get(2));
        // An exam with no class average is bound straight into the holder at row 2, so the
        // class-average cell must come out empty rather than keep the old "13.5/20".
        Exam noAverage = new Exam();
        noAverage.setId("e9");
        noAverage.setGrade("15");
        ((ExamChildViewHolder) exams.getChildViewHolder(exams.getChildAt(2))).bind(noAverage);
        assertEquals("", ((TextView) exams.getChildAt(2).findViewById(R.id.txtSubjectClassAvg)).getText().toString());
        // A missing grade is shown as "Absent" while the class average is still shown.
        assertEquals(Arrays.asList("English", "Absent", "14/20"), rows.get(4));
        assertEquals(Arrays.asList("Average", "15.2/20", "Pass"), rows.get(5));
        // The rank rows leave the middle cell empty and put the rank in the last one.
        assertEquals(Arrays.asList("Class rank", "", "3"), rows.get(7));
        assertEquals(Arrays.asList("Section rank", "", "5"), rows.get(8));

        ((TabLayout) grades.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        // The quizzes tab sends its own request, which carries the same student ID as the exams
        // request.
        RecyclerView quizzes = list(grades, QuizzesFragment.class);
        waitUntil("quizzes", () -> rows(quizzes).size() == 2);
        assertEquals("st1", server.lastBody("getQuizes").get("studentID").getAsString());
        // Only Maths is expanded, so its two quizzes follow it and Science stays a single header
        // row.
        tap(quizzes, "Maths", 0);
        assertEquals(Arrays.asList(Arrays.asList("Maths"), Arrays.asList("Fractions quiz", "8/10"),
                Arrays.asList("Decimals quiz", "4/10"), Arrays.asList("Science")), rows(quizzes));
    }

    @Test
    public void noStoredClassesThenLeavingBeforeTheGradesArrive() {
        MainActivity main = resumeAs("7013000001", "91007013");
        tile(main, "Grades");
        GradesFilterActivity filter = next(GradesFilterActivity.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // The stored class list is kept aside so it can be restored; without the key, the class
        // picker opens with no rows.
        String classes = prefs.getString("data_classes", null);
        prefs.edit().remove("data_classes").commit();
        filter.findViewById(R.id.linearLayoutClass).performClick();
        waitUntil("empty class list", () -> ShadowDialog.getLatestDialog() != null
                && ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.mRecyclerView)).getAdapter().getItemCount() == 0);
        ShadowDialog.getLatestDialog().dismiss();
        prefs.edit().putString("data_classes", classes).commit();
        showGradesOfAdam(filter);

        View examsProgress, quizzesProgress;
        synchronized (server) { // the server answers only once the screen is left
            // Holding the lock keeps both tab requests unanswered while their progress views are
            // captured and the activity is torn down.
            ActivityController<GradesActivity> grades = nextController(GradesActivity.class);
            examsProgress = progress(grades.get(), ExamsFragment.class);
            ((TabLayout) grades.get().findViewById(R.id.sliding_tabs)).getTabAt(1).select();
            quizzesProgress = progress(grades.get(), QuizzesFragment.class);
            grades.pause().stop().destroy();
        }
        // Once the lock is released, both late answers still hide their progress views on the
        // destroyed screen.
        waitUntil("answers after leaving", () -> examsProgress.getVisibility() == View.GONE && quizzesProgress.getVisibility() == View.GONE);
    }

    /**
     * After the class is picked, the students row appears only once `getStudents` has answered for
     * class "c1".
     */
    private static void showGradesOfAdam(GradesFilterActivity filter) {
        filter.findViewById(R.id.linearLayoutClass).performClick();
        pick("Grade 7 A");
        waitUntil("students", () -> filter.findViewById(R.id.linearLayoutStudents).getVisibility() == View.VISIBLE);
        assertEquals("c1", server.lastBody("getStudents").get("classID").getAsString());
        filter.findViewById(R.id.linearLayoutStudents).performClick();
        pick("Adam Fares");
        filter.findViewById(R.id.BtnShowGrades).performClick();
    }

    private static View progress(GradesActivity grades, Class<? extends Fragment> tab) {
        // The progress view is a sibling of the tab's list, so it is looked up from the list's
        // parent.
        return ((View) list(grades, tab).getParent()).findViewById(R.id.linearlayoutProgress);
    }

    private static RecyclerView list(GradesActivity grades, Class<? extends Fragment> tab) {
        // Looks among the attached fragments for the first one of that type, and fails the test if
        // there is none.
        for (Fragment f : grades.getSupportFragmentManager().getFragments())
            if (tab.isInstance(f)) return f.getView().findViewById(R.id.mRecyclerView);
        throw new AssertionError("no tab " + tab.getSimpleName());
    }
}
