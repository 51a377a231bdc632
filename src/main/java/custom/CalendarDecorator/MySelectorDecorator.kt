/*
 * Sets one calendar-selector drawable, loaded once, as the selection background of every day.
 */
package custom.CalendarDecorator

import android.app.Activity
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

import custom.materialcalendarview.CalendarDay
import custom.materialcalendarview.DayViewDecorator
import custom.materialcalendarview.DayViewFacade

import net.obtavel.edustaff.R

/**
 * Gives every day the selector drawn behind the selected day.
 */
class MySelectorDecorator(context: Activity) : DayViewDecorator {

    /**
     * !! throws at construction if the drawable cannot be loaded.
     */
    private val drawable: Drawable = ContextCompat.getDrawable(context, R.drawable.calendar_selector)!!

    /**
     * Always true, so the drawable applies to all days.
     */
    override fun shouldDecorate(day: CalendarDay): Boolean {
        return true
    }

    override fun decorate(view: DayViewFacade) {
        view.setSelectionDrawable(drawable)
    }
}
