// Replacement for the calendar library's OnDateSelectedListener (no registry serves that
// library): told when a day of MaterialCalendarView is tapped; AgendaActivity implements it.
package custom.materialcalendarview

interface OnDateSelectedListener {
    fun onDateSelected(widget: MaterialCalendarView, date: CalendarDay, selected: Boolean)
}
