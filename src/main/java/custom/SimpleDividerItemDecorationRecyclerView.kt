/*
 * Draws a drawable across the list's padded width directly under each visible row, on top of the
 * rows' content.
 */
package custom

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.drawable.Drawable

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws the drawable, at its intrinsic height, as a divider under each row.
 */
class SimpleDividerItemDecorationRecyclerView(context: Context, resources: Resources, drawableId: Int) :
        RecyclerView.ItemDecoration() {

    /**
     * !! throws at construction when no drawable exists for the id.
     */
    private val mDivider: Drawable = ResourcesCompat.getDrawable(resources, drawableId, context.theme)!!

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight

        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams
            // The divider starts below the child's bottom margin: a child ending at 200 with
            // margin 8 and a divider 2 high gets bounds 208 to 210.
            val top = child.bottom + params.bottomMargin
            val bottom = top + mDivider.intrinsicHeight

            mDivider.setBounds(left, top, right, bottom)
            mDivider.draw(c)
        }
    }
}
