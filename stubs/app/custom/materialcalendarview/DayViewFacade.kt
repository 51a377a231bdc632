// Replacement for the calendar library's DayViewFacade (no registry serves that library): what a
// DayViewDecorator may change on a day cell of MaterialCalendarView. The selection drawable
// becomes the cell's background (a selector: the selected day's cell is in the selected state);
// the spans (android.text spans) are applied to the day number.
package custom.materialcalendarview

import android.graphics.drawable.Drawable

class DayViewFacade internal constructor() {

    internal var selection: Drawable? = null
        private set
    internal val spans = ArrayList<Any>()

    fun setSelectionDrawable(drawable: Drawable) {
        selection = drawable
    }

    fun addSpan(span: Any) {
        spans.add(span)
    }
}
