// Replacement for the calendar library's MaterialCalendarView (no registry serves that library):
// an XML-inflatable calendar (activity_agenda's calendarView) built in code. A header names the
// month shown, with buttons for the previous and next month (week in WEEKS mode); below it the
// week-day names and a grid of day cells, each a TextView whose text is the day number and whose
// content description is the date (yyyy-MM-dd). MONTHS mode shows every week of currentDate's
// month, WEEKS mode the week holding currentDate. Tapping a day selects it and tells the
// OnDateSelectedListener. Days of the neighbouring months are shown (dimmed) only after
// setShowOtherDates with a non-zero value. Decorators are asked for every day shown, each time
// the calendar is drawn again.
package custom.materialcalendarview

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import org.threeten.bp.LocalDate
import org.threeten.bp.format.TextStyle
import org.threeten.bp.temporal.ChronoUnit
import org.threeten.bp.temporal.WeekFields
import java.util.Locale

class MaterialCalendarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val title = TextView(context)
    private val weeks = LinearLayout(context)
    private val dayDecorators = ArrayList<DayViewDecorator>()
    private var listener: OnDateSelectedListener? = null
    private var otherDates = 0
    private var mode = CalendarMode.MONTHS
    private val firstDayOfWeek = WeekFields.of(Locale.getDefault()).firstDayOfWeek
    private val cellHeight = (44 * resources.displayMetrics.density).toInt()

    /** The selected day, shown in the selected state; null when none is. */
    var selectedDate: LocalDate? = null
        set(value) {
            field = value
            render()
        }

    /** The day whose month (or, in WEEKS mode, week) is shown. */
    var currentDate: CalendarDay = CalendarDay.from(LocalDate.now())
        set(value) {
            field = value
            render()
        }

    init {
        orientation = VERTICAL

        val header = LinearLayout(context)
        header.orientation = HORIZONTAL
        header.gravity = Gravity.CENTER_VERTICAL
        header.addView(arrow("‹") { page(-1) }, LayoutParams(cellHeight, cellHeight))
        title.gravity = Gravity.CENTER
        header.addView(title, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        header.addView(arrow("›") { page(1) }, LayoutParams(cellHeight, cellHeight))
        addView(header, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        val weekDays = LinearLayout(context)
        weekDays.orientation = HORIZONTAL
        for (i in 0L until 7L) {
            val name = TextView(context)
            name.gravity = Gravity.CENTER
            name.text = firstDayOfWeek.plus(i).getDisplayName(TextStyle.SHORT, Locale.getDefault())
            weekDays.addView(name, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        addView(weekDays, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        weeks.orientation = VERTICAL
        addView(weeks, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        render()
    }

    fun setOnDateChangedListener(listener: OnDateSelectedListener?) {
        this.listener = listener
    }

    /** A non-zero value shows the days of the neighbouring months that fill the first and last week. */
    fun setShowOtherDates(showOtherDates: Int) {
        otherDates = showOtherDates
        render()
    }

    fun addDecorator(decorator: DayViewDecorator) {
        dayDecorators.add(decorator)
        render()
    }

    fun addDecorators(vararg decorators: DayViewDecorator) {
        dayDecorators.addAll(decorators)
        render()
    }

    fun removeDecorators() {
        dayDecorators.clear()
        render()
    }

    /** Asks every decorator again, for instance after their data changed. */
    fun invalidateDecorators() {
        render()
    }

    fun state(): State = State()

    inner class State internal constructor() {
        fun edit(): StateBuilder = StateBuilder(mode)
    }

    inner class StateBuilder internal constructor(private var calendarMode: CalendarMode) {

        fun setCalendarDisplayMode(mode: CalendarMode): StateBuilder {
            calendarMode = mode
            return this
        }

        fun commit() {
            this@MaterialCalendarView.mode = calendarMode
            render()
        }
    }

    private fun arrow(text: String, onClick: () -> Unit): TextView {
        val view = TextView(context)
        view.text = text
        view.textSize = 22f
        view.gravity = Gravity.CENTER
        view.setOnClickListener { onClick() }
        return view
    }

    private fun page(step: Long) {
        val shown = currentDate.date
        currentDate = CalendarDay.from(
            if (mode == CalendarMode.WEEKS) shown.plusWeeks(step) else shown.withDayOfMonth(1).plusMonths(step)
        )
    }

    private fun startOfWeek(date: LocalDate): LocalDate =
        date.minusDays(((date.dayOfWeek.value - firstDayOfWeek.value + 7) % 7).toLong())

    private fun render() {
        val shown = currentDate.date
        title.text = shown.month.getDisplayName(TextStyle.FULL, Locale.getDefault()) + " " + shown.year

        val start: LocalDate
        val rows: Int
        if (mode == CalendarMode.WEEKS) {
            start = startOfWeek(shown)
            rows = 1
        } else {
            start = startOfWeek(shown.withDayOfMonth(1))
            rows = (ChronoUnit.DAYS.between(start, shown.withDayOfMonth(shown.lengthOfMonth())) / 7 + 1).toInt()
        }

        weeks.removeAllViews()
        for (row in 0 until rows) {
            val week = LinearLayout(context)
            week.orientation = HORIZONTAL
            for (column in 0 until 7) {
                val day = start.plusDays((row * 7 + column).toLong())
                val inMonth = mode == CalendarMode.WEEKS || day.month == shown.month
                week.addView(dayCell(day, inMonth), LayoutParams(0, cellHeight, 1f))
            }
            weeks.addView(week, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }

    private fun dayCell(day: LocalDate, inMonth: Boolean): TextView {
        val cell = TextView(context)
        cell.gravity = Gravity.CENTER
        if (!inMonth && otherDates == 0) {
            return cell
        }

        val calendarDay = CalendarDay.from(day)
        val facade = DayViewFacade()
        for (decorator in dayDecorators) {
            if (decorator.shouldDecorate(calendarDay)) {
                decorator.decorate(facade)
            }
        }

        val label = SpannableString(day.dayOfMonth.toString())
        for (span in facade.spans) {
            label.setSpan(span, 0, label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        cell.text = label
        cell.contentDescription = day.toString()
        // Each cell gets its own copy, so one cell's state does not show on the others.
        facade.selection?.let { cell.background = it.constantState?.newDrawable(resources)?.mutate() ?: it }
        cell.isSelected = day == selectedDate
        if (!inMonth) {
            cell.alpha = 0.5f
        }
        cell.setOnClickListener {
            selectedDate = day
            listener?.onDateSelected(this, calendarDay, true)
        }
        return cell
    }
}
