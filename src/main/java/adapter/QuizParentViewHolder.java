/*
 * Binds a subject group row: its name, an activated flag on the root layout and an arrow that both
 * follow expansion. bind copies the SubjectQuizes expanded flag when the row is shown. setExpanded
 * sets the arrow angle directly when the library applies a state. onExpansionToggled plays a 200
 * ms turn and flips the activated flag when the user toggles.
 */
package adapter;

import android.os.Build;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ParentViewHolder;

import models.SubjectQuizes;

import net.obtavel.edustaff.R;

public class QuizParentViewHolder extends ParentViewHolder {
    /**
     * Arrow angles in degrees: 0 when collapsed, 180 when expanded.
     */
    private static final float INITIAL_POSITION = 0.0f;
    private static final float ROTATED_POSITION = 180f;

    private TextView mGroupTextView;
    private final ImageView mArrowExpandImageView;
    private LinearLayout linearootgroup;

    public QuizParentViewHolder(View itemView) {
        super(itemView);
        mGroupTextView = itemView.findViewById(R.id.item_group_name);
        mArrowExpandImageView = itemView.findViewById(R.id.item_group_arrow);
        linearootgroup = itemView.findViewById(R.id.linearootgroup);
    }

    public void bind(SubjectQuizes mSubjectQuiz){
        mGroupTextView.setText(mSubjectQuiz.getName());


        // Recycled rows may show a different subject, so the activated flag is set on every bind.
        if(mSubjectQuiz.isExpanded()){
            linearootgroup.setActivated(true);
        }else{
            linearootgroup.setActivated(false);
        }


    }

    @Override
    public void setExpanded(boolean expanded) {
        // The library stores the state first, and the arrow angle follows it.
        super.setExpanded(expanded);

        // setRotation is available from API 11 (Honeycomb), so older versions skip the arrow
        // change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (expanded) {
                mArrowExpandImageView.setRotation(ROTATED_POSITION);
            } else {
                mArrowExpandImageView.setRotation(INITIAL_POSITION);
            }
        }
    }

    @Override
    public void onExpansionToggled(boolean expanded) {
        super.onExpansionToggled(expanded);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            RotateAnimation rotateAnimation;
            // bind sets activated equal to the expanded flag, but this method sets it to the
            // opposite, so expanded here means the state before the toggle: true means the row is
            // collapsing.
            if (expanded) { // rotate counterclockwise
                // Both animations pivot on the arrow's centre. The collapse animation runs from
                // 180 to 0, while the other runs from -180 to 0, so the two directions turn
                // opposite ways.
                rotateAnimation = new RotateAnimation(ROTATED_POSITION,
                        INITIAL_POSITION,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);

                linearootgroup.setActivated(false);
            } else { // rotate clockwise
                rotateAnimation = new RotateAnimation(-1 * ROTATED_POSITION,
                        INITIAL_POSITION,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);

                linearootgroup.setActivated(true);
            }

            // setFillAfter holds the last frame after the 200 ms animation, so the arrow does not
            // jump back to its starting angle.
            rotateAnimation.setDuration(200);
            rotateAnimation.setFillAfter(true);
            mArrowExpandImageView.startAnimation(rotateAnimation);
        }
    }
}
