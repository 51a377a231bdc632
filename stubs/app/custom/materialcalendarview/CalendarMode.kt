// Replacement for the calendar library's CalendarMode (no registry serves that library): whether
// MaterialCalendarView shows a whole month or one week.
package custom.materialcalendarview

enum class CalendarMode {
    MONTHS,
    WEEKS
}
