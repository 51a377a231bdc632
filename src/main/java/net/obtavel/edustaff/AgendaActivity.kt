/*
 * Shows a class's agenda as a calendar that can switch between month and week view, with the
 * events of the selected day listed below it. The current filter is held in the date, class,
 * subject and subject-list fields. It comes from the opening intent or from the filter screen's
 * result, and is sent back to that screen when it is reopened. getAgendas sends the filter to the
 * server and stores the returned agendas in listOfAgendas. updateUI then selects the start date
 * and marks every agenda day with colored dots, one color per event type. Tapping a day looks up
 * that day's agenda in listOfAgendas and rebuilds the event list.
 */
package net.obtavel.edustaff

import adapter.AgendaAdapter

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import connection.ResponseCallback
import connection.Responses.ResponseAgendas
import connection.Responses.ResponseServer
import connection.ServiceClient

import custom.CalendarDecorator.AgendaCalendarDecorator
import custom.CalendarDecorator.MySelectorDecorator
import custom.DelayedProgressDialog
import custom.materialcalendarview.CalendarDay
import custom.materialcalendarview.CalendarMode
import custom.materialcalendarview.MaterialCalendarView
import custom.materialcalendarview.OnDateSelectedListener

import helper.AlertsHelper

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

import kotlinx.android.synthetic.main.activity_agenda.*

import models.Agenda
import models.Event

import org.threeten.bp.LocalDate

import utils.getData
import utils.handleServerErrors

class AgendaActivity : AppCompatActivity(), OnDateSelectedListener {

    /**
     * Stays null until the first successful load, so a day tapped before then shows an empty list.
     */
    internal var listOfAgendas: List<Agenda>? = null

    /**
     * Matched in onActivityResult to recognise the result coming back from the filter screen.
     */
    private var REQUEST_FILTER = 301
    /**
     * The date is sent as fromDate and later parsed with LocalDate.parse, so it is expected in
     * yyyy-MM-dd form.
     */
    private var date: String? = null
    private var classId: String? = null
    private var subjectId: String? = null
    private var listOfSubjects: String? = null
    /**
     * True means month view and false means week view; toggleArrow's activated state mirrors this
     * flag.
     */
    private var isCalendarOpen = true

    private var progressDialog: DelayedProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agenda)

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        val schoolBranchName: String? = getData(this, "data_selected_school_branch_name") as String?
        supportActionBar!!.title = getString(R.string.menu_agenda) + " / " + schoolBranchName
        supportActionBar!!.subtitle = intent?.getStringExtra("class_name")

        toolbar.setNavigationOnClickListener { finish() }

        calendarView.setOnDateChangedListener(this)

        calendarView.setShowOtherDates(7)
        calendarView.state().edit()
                .setCalendarDisplayMode(CalendarMode.MONTHS)
                .commit()

        calendarView.addDecorators(MySelectorDecorator(this))

        toggleArrow.isActivated = isCalendarOpen
        toggleArrow.setOnClickListener {

            isCalendarOpen = !isCalendarOpen
            toggleArrow.isActivated = isCalendarOpen

            if(isCalendarOpen){
                calendarView.state().edit().setCalendarDisplayMode(CalendarMode.MONTHS).commit()
            } else {
                calendarView.state().edit().setCalendarDisplayMode(CalendarMode.WEEKS).commit()
            }

        }

        // Loading starts only when both a date and a class are given; the subject and subject list
        // may be absent. Without them, the screen waits for a filter result.
        if (intent.hasExtra("date") && intent.hasExtra("class_id")) {

            date = intent?.getStringExtra("date")
            classId = intent?.getStringExtra("class_id")
            subjectId = intent?.getStringExtra("subject_id")
            listOfSubjects = intent?.getStringExtra("subjects_lists")

            getAgendas(date, classId, subjectId)

        }


    }

    override fun onDateSelected(widget: MaterialCalendarView, date: CalendarDay, selected: Boolean) {
        val selectedDate: LocalDate = date.date

        onDateSelection(selectedDate)

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_agenda, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == R.id.action_filter) {

            val intent = Intent(this, AgendaFilterActivity::class.java)
            intent.putExtra("from_agenda_view", "1")

            // The current filter values, from the opening intent or an earlier filter result, are
            // forwarded once a date and a class are set.
            if (date != null && classId != null) {
                intent.putExtra("filter_date", date)
                intent.putExtra("filter_class_id", classId)
                intent.putExtra("filter_subject_id", subjectId)
                intent.putExtra("filter_list_subjects", listOfSubjects)
            }

            startActivityForResult(intent, REQUEST_FILTER)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            return true
        }

        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled filter screen leaves the current filter, list and calendar unchanged.
        if (requestCode == REQUEST_FILTER && resultCode == Activity.RESULT_OK) {

            // The result replaces all four filter values and the subtitle, so any extra missing
            // from the result becomes null.
            date = data?.getStringExtra("date")
            classId = data?.getStringExtra("class_id")
            subjectId = data?.getStringExtra("subject_id")
            listOfSubjects = data?.getStringExtra("subjects_lists")

            supportActionBar!!.subtitle = data?.getStringExtra("class_name")

            getAgendas(date, classId, subjectId)

        }

    }

    private fun onDateSelection(date: LocalDate) {

        // Moves both the selection and the visible page to the day, then redraws the decorators so
        // the selector highlight follows it.
        calendarView.selectedDate = date
        calendarView.currentDate = CalendarDay.from(date)
        calendarView.invalidateDecorators()


        // US symbols keep the digits ASCII and "00" pads to two places, so the key matches the
        // agendas' dates. For example, 5 March 2024 becomes "2024-03-05".
        val symbols = DecimalFormatSymbols(Locale.US)
        val dayFormat = DecimalFormat("00", symbols)

        val dayOfMonth = dayFormat.format(CalendarDay.from(date).day)
        val month = dayFormat.format(CalendarDay.from(date).month)
        val year = CalendarDay.from(date).year.toString()

        val selectedDate = year + "-" + month + "-" + dayOfMonth // yyyy-MM-dd

        val listOfAgendas = listOfAgendas
        // singleOrNull gives null when no agenda, or more than one, has that date; both cases lead
        // to an empty event list.
        val agenda: Agenda? = listOfAgendas?.singleOrNull { it.date == selectedDate }
        val events: List<Event>? = agenda?.events

        if(events != null) {
            updateAdapter(ArrayList(events))
        } else {
            updateAdapter(ArrayList())
        }

    }

    private fun updateAdapter(eventsArray: ArrayList<Event>) {
        // Each selection creates a new layout manager and adapter rather than updating the
        // existing ones.
        val mLayoutManager = LinearLayoutManager(this)
        rvAgendas?.layoutManager = mLayoutManager
        rvAgendas.setHasFixedSize(true)

        val adapter = AgendaAdapter(this)

        rvAgendas.adapter = adapter
        adapter.setList(eventsArray)

        // Tapping an event opens its details screen, passing the event serialized as JSON.
        adapter.setOnActionListener { eventObject ->

            val intent = Intent(this, AgendaDetailsActivity::class.java)
            intent.putExtra("event_object", eventObject.toJSON())
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)

        }

    }

    /**
     * Selects the day first, which fills the list from the listOfAgendas field rather than from
     * arrayOfAgendas, then rebuilds every calendar decorator from arrayOfAgendas.
     */
    fun updateUI(arrayOfAgendas: ArrayList<Agenda>, selectedDate:String) {

        val date = LocalDate.parse(selectedDate) // selectedDate: yyyy-MM-dd

        onDateSelection(date)

        // Clearing all decorators drops the dots from an earlier load, which is why the selector
        // decorator has to be added again straight after.
        calendarView.removeDecorators()
        calendarView.addDecorators(MySelectorDecorator(this))

        for (elem in arrayOfAgendas) {

            val mEventColors: MutableList<Int> = ArrayList()

            // Collect the unique colors of the event types in [mEventColors]
            for (i in 0 until elem.events?.size!!) { //based on number of events

                val type: String? = elem.events?.get(i)?.type?.toLowerCase()
                when (type) {
                    "quiz" -> {
                        if (!mEventColors.contains(ContextCompat.getColor(this, R.color.colorAgendaQuiz))) {
                            mEventColors.add(ContextCompat.getColor(this, R.color.colorAgendaQuiz))
                        }
                    }
                    "project" -> {
                        if (!mEventColors.contains(ContextCompat.getColor(this, R.color.colorAgendaProject))) {
                            mEventColors.add(ContextCompat.getColor(this, R.color.colorAgendaProject))
                        }
                    }
                    "exams" -> {
                        if (!mEventColors.contains(ContextCompat.getColor(this, R.color.colorAgendaExam))) {
                            mEventColors.add(ContextCompat.getColor(this, R.color.colorAgendaExam))
                        }
                    }
                    "homework" -> {
                        if (!mEventColors.contains(ContextCompat.getColor(this, R.color.colorAgendaHomework))) {
                            mEventColors.add(ContextCompat.getColor(this, R.color.colorAgendaHomework))
                        }
                    }
                    "communication" -> {
                        if (!mEventColors.contains(ContextCompat.getColor(this, R.color.colorAgendaCommunication))) {
                            mEventColors.add(ContextCompat.getColor(this, R.color.colorAgendaCommunication))
                        }
                    }
                    "presentation" -> {
                        if (!mEventColors.contains(ContextCompat.getColor(this, R.color.colorAgendaPresentation))) {
                            mEventColors.add(ContextCompat.getColor(this, R.color.colorAgendaPresentation))
                        }
                    }
                }

            }

            // Each agenda gets its own decorator that covers only its own day, carrying that day's
            // colors.
            val mDates: MutableList<CalendarDay> = ArrayList()
            mDates.add(CalendarDay.from(LocalDate.parse(elem.date))) // date format is YYYY-MM-DD

            calendarView.addDecorator(AgendaCalendarDecorator(mEventColors, mDates))

        }

    }

    /**
     * Shows a progress dialog, then requests the agendas with fromDate, classID and subjectID;
     * each callback cancels the dialog first. Both retry actions call this method again with the
     * same three arguments.
     */
    fun getAgendas(date: String?, classId: String?, subjectId: String?)  {
        progressDialog = DelayedProgressDialog()
        val bundle = Bundle()
        bundle.putString("dialog_message", getString(R.string.please_wait))
        progressDialog?.arguments = bundle
        progressDialog?.show(supportFragmentManager, "AgendaActivity")

        // setting values for our parameters
        val mContentValues = ContentValues()
        mContentValues.put("fromDate" , date)
        mContentValues.put("classID" , classId)
        mContentValues.put("subjectID" , subjectId)

        // Proceed with the API request
        ServiceClient.getAgendasCall(mContentValues, object : ResponseCallback {
            override fun onSuccess(result: Any?) {
                progressDialog?.cancel()

                // The result is cast without a check to a server response carrying the agenda
                // payload.
                val response = result as ResponseServer<ResponseAgendas>
                val (hasError, showRetry) = handleServerErrors(this@AgendaActivity, response)
                when {
                    // On a server error, a retry dialog appears only when showRetry is set; its
                    // first action does nothing, and otherwise the screen keeps its earlier data.
                    hasError -> { if (showRetry) AlertsHelper.dialogConnectionError(this@AgendaActivity, {}, { getAgendas(date, classId, subjectId) }) }
                    else -> {


                        // Positions the calendar on the requested date before the list and
                        // decorators are rebuilt.
                        calendarView.selectedDate = LocalDate.parse(date)
                        calendarView.currentDate = CalendarDay.from(LocalDate.parse(date))
                        calendarView.invalidateDecorators()

                        // Stored in the field before updateUI runs, because onDateSelection reads
                        // this field to find the selected day's events.
                        listOfAgendas = response.data?.agendas as MutableList<Agenda>

                        updateUI(ArrayList(listOfAgendas!!), date!!)

                    }

                }
            }

            // On a connection failure, the dialog's first action closes this screen and the second
            // retries the same request.
            override fun onFailure(result: Any?) {
                progressDialog?.cancel()
                AlertsHelper.dialogConnectionError(
                    this@AgendaActivity,
                    {          finish()                      },
                    { getAgendas(date, classId, subjectId) }
                )
            }
        })
    }

}
