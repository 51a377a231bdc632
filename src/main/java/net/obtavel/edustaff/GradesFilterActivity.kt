/*
 * Lets the user pick a class and then one of its students, then opens GradesActivity for that
 * student. Classes come from stored JSON, and students are fetched from the server for the chosen
 * class. Both pickers use the same list dialog, whose choice comes back through onDialogAction. A
 * new class there clears the student and calls getStudents. The confirm button needs both ids and
 * passes the student id as the "student_id" extra.
 */
package net.obtavel.edustaff

import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import connection.ResponseCallback
import connection.Responses.ResponseServer
import connection.Responses.ResponsesStudents
import connection.ServiceClient
import fragments.DialogInterface
import fragments.ListDialogFragment
import helper.AlertsHelper
import kotlinx.android.synthetic.main.activity_grades_filter.*
import models.Classe
import models.Student
import utils.getData
import utils.handleServerErrors
import utils.changeLanglayout
import utils.jsonToList

class GradesFilterActivity : AppCompatActivity(), DialogInterface {


    /**
     * This is parsed again from the stored "data_classes" JSON on every tap of the class row, and
     * is null when nothing is stored.
     */
    private var listOfClasses: List<Classe>? = null
    /**
     * Only a successful getStudents fills this, and the student row opens its dialog only when the
     * list holds at least one entry.
     */
    var listOfStudents: List<Student>? = ArrayList()

    /**
     * Both ids start null. Confirming is refused until each is set, and changing the class clears
     * the student id.
     */
    private var classIdSelected: String? = null
    private var studentIdSelected: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.changeLanglayout()
        setContentView(R.layout.activity_grades_filter)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = getString(R.string.menu_grade)
        val schoolName = this.getData("data_selected_school_branch_name")
        supportActionBar?.subtitle = schoolName
        toolbar.setNavigationOnClickListener {
            finish()
        }

        // choose a class
        linearLayoutClass.setOnClickListener {

            val classesAsStr = MyApplication.appContext!!.getData("data_classes")
            listOfClasses = if (classesAsStr == null) null else jsonToList(
                classesAsStr,
                Classe::class.java
            )
            val mFragment = ListDialogFragment.newInstance("SearchListFragment")
            // A missing class list becomes an empty dialog rather than a crash. The type tells the
            // dialog what it holds, and the callback routes the picked item to onDialogAction.
            mFragment.setArray(ArrayList(listOfClasses.orEmpty()))
            mFragment.setClassType(Classe::class.java)
            mFragment.setCallback(this)
            mFragment.show(supportFragmentManager, null)

        }

        // choose a student
        linearLayoutStudents.setOnClickListener {
            // Elvis binds tighter than the comparison, so this reads as (size ?: 0) > 0. A null or
            // empty list therefore shows the toast.
            if ((listOfStudents?.size) ?: 0 > 0) {
                val mFragment = ListDialogFragment.newInstance("SearchListFragment")
                mFragment.setArray(ArrayList(listOfStudents!!))
                mFragment.setClassType(Student::class.java)
                mFragment.setCallback(this)
                mFragment.show(supportFragmentManager, null)
            } else {
                AlertsHelper.showToast(this, getString(R.string.no_students_found))
            }

        }

        // clic on confirmation
        BtnShowGrades.setOnClickListener {
            // The class is checked first, so with nothing chosen only the class prompt appears.
            if (classIdSelected == null) {
                AlertsHelper.showToast(this, getString(R.string.select_a_class))
                return@setOnClickListener
            }
            if (studentIdSelected == null) {
                AlertsHelper.showToast(this, getString(R.string.select_a_student))
                return@setOnClickListener
            }
            // Navigate to Grades Activity
            val intent = Intent(this, GradesActivity::class.java)
            intent.putExtra("student_id", studentIdSelected)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }


    }

    override fun onDialogAction(result: Any?) {
        if (result is Classe) {

            // Picking the same class again keeps its students and the chosen student. A different
            // class resets the student and reloads the list.
            if (result.id != classIdSelected) {
                classIdSelected = result.id
                txtClass.text = result.name
                studentIdSelected = null
                txtStudent.text = getString(R.string.select_a_student)
                getStudents()
            }


        }

        if (result is Student) {

            studentIdSelected = result.id
            txtStudent.text = result.firstName + " " + result.lastName


        }
    }


    /**
     * The student row is hidden while the request runs and is shown again only on success. After
     * an error it stays hidden until a retry succeeds.
     */
    fun getStudents() {
        linearLayoutStudents.visibility = View.GONE
        progressBarStudents.visibility = View.VISIBLE
        val params = ContentValues()
        params.put("classID", classIdSelected)

        ServiceClient.getStudents(params, object : ResponseCallback {
            override fun onSuccess(result: Any?) {

                progressBarStudents.visibility = View.GONE
                // The pair holds (hasError, haveToRetry). An error without retry leaves both the
                // spinner and the row hidden, with no dialog.
                val resultPairs =
                    handleServerErrors(
                        this@GradesFilterActivity,
                        result as ResponseServer<ResponsesStudents>
                    )
                val hasError = resultPairs.first
                val haveToRetry = resultPairs.second
                if (hasError) {
                    if (haveToRetry) {
                        // The first action does nothing here, so the screen stays open. The second
                        // re-shows the spinner and repeats the request.
                        AlertsHelper.dialogConnectionError(
                            this@GradesFilterActivity,
                            {},
                            {
                                progressBarStudents.visibility = View.VISIBLE
                                getStudents()
                            }
                        )

                    }
                } else {
                    linearLayoutStudents.visibility = View.VISIBLE
                    // A response without data leaves the list null, which the student row treats
                    // as empty.
                    listOfStudents = result.data?.students
                }

            }

            // A transport failure offers the same retry, but here the other action closes the
            // screen.
            override fun onFailure(result: Any?) {
                AlertsHelper.dialogConnectionError(
                    this@GradesFilterActivity,
                    { finish() },
                    {
                        progressBarStudents.visibility = View.VISIBLE
                        getStudents()
                    }
                )
            }
        })

    }


}
