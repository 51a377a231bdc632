/*
 * Shows subjects as expandable group rows with their quizzes as child rows, through the
 * ExpandableRecyclerAdapter library. It keeps a single parent type and a single child type, so the
 * view-type methods return constants and the create methods need no switch. Binding goes straight
 * to the view holders' bind methods.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;

import java.util.List;

import models.Quiz;
import models.SubjectQuizes;

import net.obtavel.edustaff.R;

public class QuizAdapter extends ExpandableRecyclerAdapter<SubjectQuizes, Quiz, QuizParentViewHolder, QuizChildViewHolder> {
    /**
     * Parent and child view types share one number space, so the two values must stay distinct for
     * isParentViewType to work.
     */
    private static final int PARENT_NORMAL = 1;
    private static final int CHILD_NORMAL = 3;

    private List<SubjectQuizes> mList;
    private LayoutInflater mInflater;

    public QuizAdapter(Context context, List<SubjectQuizes> _mList) {
        super(_mList);
        mList = _mList;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public QuizParentViewHolder onCreateParentViewHolder(ViewGroup parentViewGroup, int viewType) {
        // This inflates the same group layout as ExamAdapter, so both parent holders look up the
        // same view ids.
        View view = mInflater.inflate(R.layout.row_group_quiz, parentViewGroup, false);
        return new QuizParentViewHolder(view);
    }

    @Override
    public QuizChildViewHolder onCreateChildViewHolder(ViewGroup childViewGroup, int viewType) {
        View view = mInflater.inflate(R.layout.row_child_quiz, childViewGroup, false);
        return new QuizChildViewHolder(view);
    }

    @Override
    public void onBindParentViewHolder(QuizParentViewHolder quizParentViewHolder, int parentPosition, SubjectQuizes subjectQuizes) {
        quizParentViewHolder.bind(subjectQuizes);
    }

    @Override
    public void onBindChildViewHolder(QuizChildViewHolder quizChildViewHolder, int parentPosition, int childPosition, Quiz quiz) {
        quizChildViewHolder.bind(quiz);
    }

    @Override
    public int getParentViewType(int parentPosition) {
        return PARENT_NORMAL;
    }

    @Override
    public boolean isParentViewType(int viewType) {
        // Only the value 1 counts as a parent, which matches getParentViewType.
        return viewType == PARENT_NORMAL;
    }

    @Override
    public int getChildViewType(int parentPosition, int childPosition) {
            // The child type ignores both positions, since every quiz row uses row_child_quiz.
            return CHILD_NORMAL;
    }

}
