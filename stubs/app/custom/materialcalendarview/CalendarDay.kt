// Replacement for the calendar library's CalendarDay (no registry serves that library): one day of
// MaterialCalendarView, months numbered from 1 (AgendaActivity builds yyyy-MM-dd from them).
package custom.materialcalendarview

import org.threeten.bp.LocalDate

class CalendarDay private constructor(val date: LocalDate) {

    val year: Int
        get() = date.year

    /** 1 for January. */
    val month: Int
        get() = date.monthValue

    val day: Int
        get() = date.dayOfMonth

    override fun equals(other: Any?): Boolean = other is CalendarDay && other.date == date

    override fun hashCode(): Int = date.hashCode()

    override fun toString(): String = "CalendarDay{$date}"

    companion object {
        @JvmStatic
        fun from(date: LocalDate): CalendarDay = CalendarDay(date)
    }
}
