/*
 * Fills one quiz child row with the subject title, a grade shown over the total with the grade in
 * bold, and a pass or fail icon. It follows the exam-row path of ExamChildViewHolder but has no
 * header mode and no null checks. The quiz, its grade and its hasPassed must be non-null.
 */
package adapter;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ChildViewHolder;

import models.Quiz;

import net.obtavel.edustaff.R;

public class QuizChildViewHolder extends ChildViewHolder {

    private TextView quizGradeTexView,quizTitleTextView;
    private ImageView quizStatusImageView;

    public QuizChildViewHolder(View itemView) {
        super(itemView);
        quizGradeTexView = itemView.findViewById(R.id.quizGradeTexView);
        quizTitleTextView = itemView.findViewById(R.id.quizTitleTextView);
        quizStatusImageView = itemView.findViewById(R.id.quizStatusImageView);
    }

    public void bind(Quiz quiz) {
        quizTitleTextView.setText(quiz.getSubject());

        // Grade "8" with total "10" gives "8/10". A non-numeric grade such as "A" is shown without
        // the total.
        String grade = quiz.getGrade() + "/" + quiz.getTotalGrade();
        if (!isNumeric(quiz.getGrade()))
            grade = quiz.getGrade();

        android.text.style.StyleSpan fontStyle = new android.text.style.StyleSpan(Typeface.BOLD);
        SpannableStringBuilder spanGrade = setTextWithSpan(grade, quiz.getGrade(), fontStyle);
        quizGradeTexView.setText(spanGrade);

        // Only the exact string "true" gives the passed icon; any other value gives the failed
        // icon.
        if (quiz.getHasPassed().equals("true"))
            quizStatusImageView.setImageResource(R.drawable.ic_passed_circle);
        else
            quizStatusImageView.setImageResource(R.drawable.ic_failed_circle);
    }

    /**
     * Digits with an optional decimal part: "7" and "7.5" match, while "-1" and "" do not.
     */
    private boolean isNumeric(String str) {
        return str.matches("\\d+(?:\\.\\d+)?");
    }

    /**
     * allText always starts with spanText here, so indexOf returns 0 and the bold span covers the
     * grade's own characters.
     */
    private SpannableStringBuilder setTextWithSpan(String allText, String spanText, android.text.style.StyleSpan fontStyle) {
        SpannableStringBuilder str = new SpannableStringBuilder(allText);
        int startIndex = allText.indexOf(spanText);
        str.setSpan(fontStyle, startIndex, spanText.length() + startIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return str;
    }
}
