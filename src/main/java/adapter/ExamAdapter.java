/*
 * Shows quarters as expandable group rows with their exams as child rows, built on the
 * ExpandableRecyclerAdapter library. The quarter list passed to the constructor goes to the
 * library and is also kept in mList, so getChildViewType can look up the exam at a parent/child
 * position and read its design type. That view type then picks which layout
 * onCreateChildViewHolder inflates, and every child layout is wrapped in the same
 * ExamChildViewHolder.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;

import java.util.ArrayList;

import models.Exam;
import models.Quarter;

import net.obtavel.edustaff.R;

public class ExamAdapter extends ExpandableRecyclerAdapter<Quarter,Exam,ExamParentViewHolder,ExamChildViewHolder> {

    /**
     * Parent and child view types share one number space, so PARENT_NORMAL must stay different
     * from every child type or isParentViewType would treat a child row as a parent.
     */
    private static final int PARENT_NORMAL = 1;
    private static final int CHILD_HEADER = 2;
    private static final int CHILD_NORMAL = 3;

    private static final int CHILD_HEADER_RANK = 4;

    /**
     * Kept from the constructor's context and reused for every inflation.
     */
    private LayoutInflater mInflater;
    private ArrayList<Quarter> mList;

    public ExamAdapter(Context context, ArrayList<Quarter> _mList) {

        super(_mList);
        mList = _mList;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public ExamParentViewHolder onCreateParentViewHolder(ViewGroup parentViewGroup, int viewType) {
        View view = mInflater.inflate(R.layout.row_group_quiz, parentViewGroup, false);
        return new ExamParentViewHolder(view);
    }

    @Override
    public ExamChildViewHolder onCreateChildViewHolder(ViewGroup childViewGroup, int viewType) {
        View view;
        // viewType is one of the values getChildViewType returns; CHILD_NORMAL and any other value
        // fall to the default exam-row layout.
        switch (viewType) {
            case CHILD_HEADER:
                view = mInflater.inflate(R.layout.row_header_child_exam, childViewGroup, false);
                break;
            case CHILD_HEADER_RANK:
                view = mInflater.inflate(R.layout.row_header_rank_exam, childViewGroup, false);
                break;
            default:
                view = mInflater.inflate(R.layout.row_child_exam, childViewGroup, false);
                break;
        }
        return new ExamChildViewHolder(view);
    }

    @Override
    public void onBindParentViewHolder(ExamParentViewHolder examParentViewHolder, int parentPosition, Quarter mQuarter) {
        examParentViewHolder.bind(mQuarter);
    }

    @Override
    public void onBindChildViewHolder(ExamChildViewHolder examChildViewHolder, int parentPosition, int childPosition, Exam exam) {
        examChildViewHolder.bind(exam);
    }

    @Override
    public int getParentViewType(int parentPosition) {
        return PARENT_NORMAL;
    }

    @Override
    public boolean isParentViewType(int viewType) {
        // Only the value 1 counts as a parent, which matches getParentViewType returning it for
        // every quarter.
        return viewType == PARENT_NORMAL;
    }

    @Override
    public int getChildViewType(int parentPosition, int childPosition) {
        // Maps the design type string to a layout: "normal" gives 3, "header_table" gives 2,
        // "header_rank" gives 4. getDesignType must be non-null, because equals is called on it.
        if(mList.get(parentPosition).getExams().get(childPosition).getDesignType().equals("normal"))
            return CHILD_NORMAL;
        else if(mList.get(parentPosition).getExams().get(childPosition).getDesignType().equals("header_table"))
            return CHILD_HEADER;
        else if(mList.get(parentPosition).getExams().get(childPosition).getDesignType().equals("header_rank"))
            return CHILD_HEADER_RANK;
        // Any other design string, for example an empty one, gets the header-table layout.
        return CHILD_HEADER;
    }


}
