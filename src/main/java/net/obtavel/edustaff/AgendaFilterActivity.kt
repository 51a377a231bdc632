/*
 * Collects agenda filter values (a date, a class and an optional subject) and passes them to
 * AgendaActivity. Classes come from stored JSON, while subjects are fetched from the server for
 * each chosen class by getClassSubjects. Choices from the list dialogs return through
 * onDialogAction, which drops the subject whenever the class changes. Values already in the
 * launching intent prefill the screen. The show button needs a date and a class, then either
 * returns the filter as a result or starts AgendaActivity, and finishes in both cases.
 */
package net.obtavel.edustaff

import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import connection.ResponseCallback
import connection.Responses.ResponseServer
import connection.Responses.ResponseSubjects
import connection.ServiceClient

import fragments.DatePickerDialogFragment
import fragments.DialogInterface
import fragments.ListDialogFragment

import helper.AlertsHelper

import java.text.SimpleDateFormat
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_agenda_filter.*

import models.Classe
import models.Subject

import utils.getData
import utils.handleServerErrors
import utils.jsonToList
import utils.listToJsonString

class AgendaFilterActivity : AppCompatActivity(), DialogInterface {
    /**
     * An empty string means no date has been chosen yet; the picker and the show button both test
     * for it.
     */
    var selectedDate = ""
    /**
     * Null until subjects arrive from the server or from the launching intent.
     */
    var listOfSubjects: List<Subject>? = null

    private var listOfClasses: List<Classe>? = null
    private var subjectIdSelected: String? = null
    private var classIdSelected: String? = null
    /**
     * Kept beside the id so the name can be passed on without searching listOfClasses again.
     */
    private var classNameSelected: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agenda_filter)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = getString(R.string.menu_agenda)
        val school = getData(this@AgendaFilterActivity, "data_selected_school_branch_name") as String?
        supportActionBar?.subtitle = school
        toolbar.setNavigationOnClickListener {
            finish()
        }
        linearLayoutDate.setOnClickListener {
            // Produces a four-digit year, two-digit month and two-digit day separated by dashes.
            val sdf = SimpleDateFormat("yyyy-MM-dd")
            val today = Calendar.getInstance()
            // The picker opens on today's date until one has been chosen
            var initialDate = selectedDate
            if (initialDate == "") {
                initialDate = sdf.format(today.time)
            }
            val datePickerDialogFragment = DatePickerDialogFragment()
            datePickerDialogFragment.setDate(initialDate)
            datePickerDialogFragment.show(supportFragmentManager, "DatePickerDialogFragment")
            datePickerDialogFragment.setOnDialogButtonClicked(object :
                DatePickerDialogFragment.OnDialogButtonClicked {
                override fun onPositiveButtonClicked(date: String) {
                    selectedDate = date
                    txtDate.text = selectedDate
                }
            })
        }

        // Read once when the screen is created. If nothing is stored under "data_classes", the
        // list stays null.
        listOfClasses = (getData(MyApplication.appContext!!, "data_classes") as String?)?.let {
            jsonToList<Classe>(
                it, Classe::class.java
            )
        }
        linearLayoutClass.setOnClickListener {
            val classDialog =
                ListDialogFragment.newInstance("SearchListFragment")
            // A missing class list becomes an empty ArrayList, so the dialog still opens with no
            // rows.
            classDialog.setArray(java.util.ArrayList(listOfClasses.orEmpty()))
            classDialog.setClassType(Classe::class.java)
            classDialog.setCallback(this@AgendaFilterActivity)
            classDialog.show(supportFragmentManager, null)
        }
        linearLayoutSubject.setOnClickListener {
            val size = listOfSubjects?.size
            // A missing or empty subject list shows a toast instead of an empty dialog.
            if ((size ?: 0) > 0) {
                val subjectDialog =
                    ListDialogFragment.newInstance(
                        "SearchListFragment"
                    )
                // The size check above means the list is non-null and has at least one entry here.
                subjectDialog.setArray(java.util.ArrayList(listOfSubjects!!))
                subjectDialog.setClassType(Subject::class.java)
                subjectDialog.setCallback(this@AgendaFilterActivity)
                subjectDialog.show(supportFragmentManager, null)
            } else {
                AlertsHelper.showToast(this, getString(R.string.no_data_found))
            }
        }
        BtnShowAgenda.setOnClickListener {
            // The checks run in order, date first and then class; the subject is optional, so its
            // extra may be null.
            if (selectedDate == "") {
                AlertsHelper.showToast(this, getString(R.string.select_a_date))
            } else if (classIdSelected.isNullOrEmpty()) {
                AlertsHelper.showToast(this, getString(R.string.select_a_class))
            } else {
                val intent = Intent(this@AgendaFilterActivity, AgendaActivity::class.java)
                intent.putExtra("date", selectedDate)
                intent.putExtra("subject_id", subjectIdSelected)
                intent.putExtra(
                    "subjects_lists", listOfSubjects?.let { listToJsonString(it) }
                )

                intent.putExtra("class_id", classIdSelected)
                intent.putExtra("class_name", classNameSelected)
                // When the launching intent carries "from_agenda_view", the filter goes back as a
                // result instead of starting a new AgendaActivity.
                if (getIntent().hasExtra("from_agenda_view")) {
                    setResult(RESULT_OK, intent)
                } else {
                    startActivity(intent)
                }
                finish()
            }
        }

        // Prefilling happens only when both the date and the class extras are present. The subject
        // list is read only when a subject id extra is also present.
        if (getIntent().hasExtra("filter_date") && getIntent().hasExtra("filter_class_id")) {
             selectedDate = getIntent()?.getStringExtra("filter_date")!!
            classIdSelected = getIntent()?.getStringExtra("filter_class_id")
            if (getIntent().hasExtra("filter_subject_id")) {
                subjectIdSelected = getIntent()?.getStringExtra("filter_subject_id")
                this.listOfSubjects =
                    (getIntent()?.getStringExtra("filter_list_subjects")?.let {
                        jsonToList<Subject>(
                            it, Subject::class.java
                        )
                    })
            }
            // The subject row is shown because a class is already known, even when no subject was
            // passed in.
            linearLayoutSubject.visibility = View.VISIBLE
            txtDate.text = selectedDate
            // singleOrNull returns null when no class matches or when several do. In either case
            // the class label and the stored name are left null.
            val classSelected = listOfClasses?.singleOrNull { it.id == classIdSelected }
            txtClass.text = classSelected?.name
            classNameSelected = classSelected?.name
            // The clear link appears only when a subject is preselected.
            if (!subjectIdSelected.isNullOrEmpty()) {
                val subject = listOfSubjects?.singleOrNull { it.id == subjectIdSelected }
                txtSubject.text = subject?.name
                linearLayoutSubject.visibility = View.VISIBLE
                txtClear.visibility = View.VISIBLE
            }
        }
        // Clears only the subject. The date, the class and the loaded subject list all stay as
        // they are.
        txtClear.setOnClickListener {
            subjectIdSelected = null
            txtSubject.text = ""
            txtClear.visibility = View.GONE
        }
    }

    override fun onDialogAction(result: Any?) {
        if (result is Classe) {
            // Picking the class that is already selected does nothing, so the current subject
            // stays and no new fetch starts.
            if (result.id != classIdSelected) {
                classIdSelected = result.id
                txtClass.text = result.name
                classNameSelected = result.name
                // A new class makes the old subject meaningless, so it is dropped before that
                // class's subjects are requested.
                subjectIdSelected = null
                txtSubject.text = ""
                txtClear.visibility = View.GONE
                getClassSubjects(classIdSelected!!)
            }
        } else if (result is Subject) {
            subjectIdSelected = result.id
            txtSubject.text = result.name
            txtClear.visibility = View.VISIBLE
        }
    }

    /**
     * While the request runs, the subject row is hidden and the spinner shown. listOfSubjects
     * still holds the previous class's list until a success replaces it.
     */
    fun getClassSubjects(classID: String) {
        linearLayoutSubject.visibility = View.GONE
        progressBarSubjects.visibility = View.VISIBLE
        val params = ContentValues()
        params.put("classID", classID)
        ServiceClient.getClassSubject(params, object : ResponseCallback {
            override fun onSuccess(result: Any?) {
                progressBarSubjects.visibility = View.GONE
                // The callback delivers an untyped result, which is cast here to the subjects
                // response.
                result as ResponseServer<ResponseSubjects>
                val (hasErrors, showRetry) = handleServerErrors(this@AgendaFilterActivity, result)
                if (hasErrors) {
                    // The retry dialog appears only for an error that handleServerErrors leaves
                    // unhandled. The others are handled there and keep the subject row hidden.
                    if (showRetry) {
                        AlertsHelper.dialogConnectionError(this@AgendaFilterActivity, {}, {
                            progressBarSubjects.visibility = View.VISIBLE
                            getClassSubjects(classID)
                        })
                    }
                } else {
                    linearLayoutSubject.visibility = View.VISIBLE
                    // A response with no data sets the list to null, so tapping the subject row
                    // then shows the no-data toast.
                    listOfSubjects = result.data?.subjects
                }
            }

            override fun onFailure(result: Any?) {
                // On a connection failure, the first dialog action closes the screen and the
                // second hides the spinner and repeats the request for the same class.
                AlertsHelper.dialogConnectionError(this@AgendaFilterActivity, {
                    finish()
                }, {
                    progressBarSubjects.visibility = View.GONE
                    getClassSubjects(classID)
                })
            }
        })
    }

}
