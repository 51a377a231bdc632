/*
 * Decorates the calendar days in a given set with a span that draws one coloured dot per entry of
 * the colour list, in list order, centred under the day's text.
 */
package custom.CalendarDecorator

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.LineBackgroundSpan

import custom.materialcalendarview.CalendarDay
import custom.materialcalendarview.DayViewDecorator
import custom.materialcalendarview.DayViewFacade

/**
 * Marks the given days with one dot per colour under the day's number.
 */
class AgendaCalendarDecorator(private val colors: List<Int>, dates: Collection<CalendarDay>) : DayViewDecorator {

    /**
     * Copied into a HashSet, so shouldDecorate is a hash lookup for each day drawn.
     */
    private val dates: HashSet<CalendarDay> = HashSet(dates)

    override fun shouldDecorate(day: CalendarDay): Boolean {
        return dates.contains(day)
    }

    override fun decorate(view: DayViewFacade) {
        // The radius is 3 density-independent pixels turned into pixels, for example 6 pixels at
        // density 2.
        view.addSpan(DotsSpan(3 * Resources.getSystem().displayMetrics.density, colors))
    }

    /**
     * Draws the dots side by side, centred, just below the text line.
     */
    private class DotsSpan(private val radius: Float, private val colors: List<Int>) : LineBackgroundSpan {

        override fun drawBackground(canvas: Canvas, paint: Paint, left: Int, right: Int, top: Int, baseline: Int,
                                    bottom: Int, text: CharSequence, start: Int, end: Int, lineNumber: Int) {
            val oldColor = paint.color
            val spacing = radius * 3
            // Dots sit spacing apart around the line's centre: with left 0, right 100, radius 6
            // and three colours, spacing is 18 and the centres fall at 32, 50 and 68.
            var x = (left + right) / 2f - spacing * (colors.size - 1) / 2f
            for (color in colors) {
                paint.color = color
                // The centre is one radius below the line's bottom, so each dot hangs just under
                // it.
                canvas.drawCircle(x, bottom + radius, radius, paint)
                x += spacing
            }
            // The paint comes from the caller, so its colour is put back after the dots.
            paint.color = oldColor
        }
    }
}
