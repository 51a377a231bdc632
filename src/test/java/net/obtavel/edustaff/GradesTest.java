package net.obtavel.edustaff;

import android.view.View;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import fragments.ExamsFragment;
import fragments.QuizzesFragment;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class GradesTest extends ScreenTest {

    @Test
    public void classThenStudentShowsExamsAndQuizzesTabs() {
        MainActivity main = resumeAs("7013000001", "91007013");
        tile(main, "Grades");
        GradesFilterActivity filter = next(GradesFilterActivity.class);
        filter.findViewById(R.id.linearLayoutClass).performClick();
        pick("Grade 7 A");
        waitUntil("students", () -> filter.findViewById(R.id.linearLayoutStudents).getVisibility() == View.VISIBLE);
        assertEquals("c1", server.lastBody("getStudents").get("classID").getAsString());
        filter.findViewById(R.id.linearLayoutStudents).performClick();
        pick("Adam Fares");
        filter.findViewById(R.id.BtnShowGrades).performClick();

        GradesActivity grades = next(GradesActivity.class);
        RecyclerView exams = list(grades, ExamsFragment.class);
        waitUntil("exams", () -> rows(exams).size() == 2);
        assertEquals("st1", server.lastBody("getExams").get("studentID").getAsString());
        tap(exams, "First term", 0);
        List<List<String>> rows = rows(exams);
        assertEquals(10, rows.size());
        assertEquals(Arrays.asList("Maths", "16/20", "13.5/20"), rows.get(2));
        assertEquals(Arrays.asList("English", "Absent", "14/20"), rows.get(4));
        assertEquals(Arrays.asList("Average", "15.2/20", "Pass"), rows.get(5));
        assertEquals(Arrays.asList("Class rank", "", "3"), rows.get(7));
        assertEquals(Arrays.asList("Section rank", "", "5"), rows.get(8));

        ((TabLayout) grades.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        RecyclerView quizzes = list(grades, QuizzesFragment.class);
        waitUntil("quizzes", () -> rows(quizzes).size() == 2);
        assertEquals("st1", server.lastBody("getQuizes").get("studentID").getAsString());
        tap(quizzes, "Maths", 0);
        assertEquals(Arrays.asList(Arrays.asList("Maths"), Arrays.asList("Fractions quiz", "8/10"),
                Arrays.asList("Decimals quiz", "4/10"), Arrays.asList("Science")), rows(quizzes));
    }

    private static RecyclerView list(GradesActivity grades, Class<? extends Fragment> tab) {
        for (Fragment f : grades.getSupportFragmentManager().getFragments())
            if (tab.isInstance(f)) return f.getView().findViewById(R.id.mRecyclerView);
        throw new AssertionError("no tab " + tab.getSimpleName());
    }
}
