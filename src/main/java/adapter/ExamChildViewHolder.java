/*
 * Fills one exam child row in one of two modes, chosen by the exam id. The id "-1" marks a header
 * row: its subject, passed and grade strings are rendered as HTML, and the status icon is hidden.
 * Any other id marks a real exam: the row shows the subject, a pass or fail icon, and the grade
 * and class average, each written over the total with the leading number in bold. setTextWithSpan
 * and isNumeric are helpers used only by the exam-row path.
 */
package adapter;

import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ChildViewHolder;

import models.Exam;

import net.obtavel.edustaff.R;

public class ExamChildViewHolder extends ChildViewHolder {

    private TextView txtSubjectGrade,txtSubject,txtSubjectClassAvg;
    private ImageView statusImageView;

    public ExamChildViewHolder(View itemView) {
        super(itemView);
         txtSubjectGrade = itemView.findViewById(R.id.txtSubjectGrade);
         txtSubject = itemView.findViewById(R.id.subjectTexView);
         txtSubjectClassAvg = itemView.findViewById(R.id.txtSubjectClassAvg);
         statusImageView = itemView.findViewById(R.id.statusImageView);
    }

    public void bind(Exam exam) {
        // With no exam or no id, the row returns early and keeps whatever text a recycled view
        // already held.
        if (exam == null || exam.getId() == null)
            return;

        if (exam.getId().equals("-1")) {

            // INVISIBLE, unlike GONE, keeps the icon's space in the layout.
            statusImageView.setVisibility(View.INVISIBLE);

            // The one-argument Html.fromHtml is used below API 24; from API 24 the call passes
            // FROM_HTML_MODE_LEGACY. Each field is checked for null separately, so a missing field
            // leaves that text view unchanged.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                if (exam.getSubject() != null)
                    txtSubject.setText(Html.fromHtml(exam.getSubject()));
                if (exam.getHasPassed() != null)
                    txtSubjectClassAvg.setText(Html.fromHtml(exam.getHasPassed()));
                if (exam.getGrade() != null)
                    txtSubjectGrade.setText(Html.fromHtml(exam.getGrade()));
            } else {
                if (exam.getSubject() != null)
                    txtSubject.setText(Html.fromHtml(exam.getSubject(), Html.FROM_HTML_MODE_LEGACY));
                if (exam.getHasPassed() != null)
                    txtSubjectClassAvg.setText(Html.fromHtml(exam.getHasPassed(), Html.FROM_HTML_MODE_LEGACY));
                if (exam.getGrade() != null)
                    txtSubjectGrade.setText(Html.fromHtml(exam.getGrade(), Html.FROM_HTML_MODE_LEGACY));
            }

        } else {
            // In the exam-row path, hasPassed and classAverage are dereferenced without null
            // checks, so they must be non-null.
            txtSubject.setText(exam.getSubject());

            statusImageView.setVisibility(View.VISIBLE);

            // Only the exact string "true" gives the passed icon; "TRUE", "1" or an empty string
            // all give the failed icon.
            if (exam.getHasPassed().equals("true"))
                statusImageView.setImageResource(R.drawable.ic_passed_circle);
            else
                statusImageView.setImageResource(R.drawable.ic_failed_circle);

            // For grade "15" and total "20" this builds "15/20". A grade that fails isNumeric,
            // such as "A", is shown alone, with no total.
            String grade = exam.getGrade() + "/" + exam.getTotalGrade();

            if (!isNumeric(exam.getGrade()))
                grade = exam.getGrade();
            android.text.style.StyleSpan fontStyle = new android.text.style.StyleSpan(Typeface.BOLD);
            SpannableStringBuilder spanGrade = setTextWithSpan(grade, exam.getGrade(), fontStyle);
            txtSubjectGrade.setText(spanGrade);

            // An empty class average leaves this column empty.
            if (!exam.getClassAverage().equals("")) {
                String avg = exam.getClassAverage() + "/" + exam.getTotalGrade();
                SpannableStringBuilder spanAvg = setTextWithSpan(avg, exam.getClassAverage(), new android.text.style.StyleSpan(Typeface.BOLD));
                txtSubjectClassAvg.setText(spanAvg);
            } else
                txtSubjectClassAvg.setText("");
        }
    }

    /**
     * Bolds the first match of spanText inside allText. Both callers build allText to start with
     * spanText, so startIndex is 0. For "15/20" with "15", the span covers characters 0 to 2.
     */
    private SpannableStringBuilder setTextWithSpan(String allText, String spanText, android.text.style.StyleSpan fontStyle) {
        SpannableStringBuilder str = new SpannableStringBuilder(allText);
        int startIndex = allText.indexOf(spanText);
        str.setSpan(fontStyle, startIndex, spanText.length() + startIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return str;
    }

    /**
     * True only for a non-empty string of ASCII letters.
     */
    private boolean isAlphabetic(String s) {
        return s.matches("[a-zA-Z]+");
    }

    /**
     * Accepts digits with an optional decimal part: "15" and "12.5" pass, while "-3", ".5" and ""
     * do not.
     */
    private boolean isNumeric(String str) {
        return str.matches("\\d+(?:\\.\\d+)?");
    }
}
