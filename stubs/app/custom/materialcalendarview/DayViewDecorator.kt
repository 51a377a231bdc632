// Replacement for the calendar library's DayViewDecorator (no registry serves that library):
// picks days of MaterialCalendarView and decorates them through a DayViewFacade
// (custom.CalendarDecorator's decorators implement it).
package custom.materialcalendarview

interface DayViewDecorator {
    fun shouldDecorate(day: CalendarDay): Boolean
    fun decorate(view: DayViewFacade)
}
