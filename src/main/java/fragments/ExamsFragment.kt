/*
 * Shows a student's exams grouped by quarter in an expandable list, fetched once the fragment
 * first becomes visible. setUserVisibleHint copies the id from the arguments into studentId and
 * triggers getExams. A successful reply either shows the empty layout or hands the quarters to
 * setupAdapter, which adds header, average and rank rows before building the ExamAdapter. Failures
 * and retryable server errors open a connection-error dialog whose retry calls getExams again.
 */
package fragments

import adapter.ExamAdapter
import android.content.ContentValues
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import connection.ResponseCallback
import connection.ServiceClient
import connection.Responses.ResponseExams
import connection.Responses.ResponseServer
import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter
import helper.AlertsHelper
import models.Exam
import models.Quarter
import net.obtavel.edustaff.R
import utils.handleServerErrors

class ExamsFragment : Fragment() {

    companion object {

        fun newInstance(_studentId: String): ExamsFragment {

            val bundle = Bundle()
            bundle.putString("student_id", _studentId)

            val fragment = ExamsFragment()
            fragment.arguments = bundle

            return fragment
        }
    }

    /**
     * These views are set in onCreateView and stay null until then; every use goes through ?., so
     * earlier calls change nothing on screen.
     */
    var linearlayoutEmpty: LinearLayout? = null
    var linearlayoutProgress: LinearLayout? = null
    var recyclerView: RecyclerView? = null

    private var studentId: String? = null
    private var mVisibleToUser = false

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_recyclerview,
            container,
            false)

        recyclerView = view.findViewById<View>(R.id.mRecyclerView) as RecyclerView
        linearlayoutEmpty = view.findViewById<View>(R.id.linearlayoutEmpty) as LinearLayout
        linearlayoutProgress = view.findViewById<View>(R.id.linearlayoutProgress) as LinearLayout


        return view
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {

        // The id is read again on every visibility change, so getExams always sends whatever the
        // arguments hold.
        val bundle = this.arguments
        if (bundle != null){

            bundle.getString("student_id")?.let {

                studentId = it
            }
        }


        // mVisibleToUser latches at the first visible hint, so exams are fetched once per
        // instance. A dialog retry calls getExams directly.
        if (isVisibleToUser && mVisibleToUser == false){

            mVisibleToUser = true
            getExams()
        }
    }

    /**
     * Call this once per fetched list. toMutableList copies only the list, so the rows below are
     * added to the exam lists of the same Quarter objects the response holds, and a second call
     * would add them again.
     */
    fun setupAdapter(objectsList: List<Quarter>) {

        val list = objectsList.toMutableList()
        for (quarter in list){

            // Each quarter's rows end up ordered as table header, its exams, average row, rank
            // header, class rank row, then section rank row; a quarter with a null exams list gets
            // none of them.
            val headerTableRow = Exam()
            headerTableRow.designType = "header_table"
            quarter.exams?.add(0, headerTableRow)

            var label = ""
            // A hasPassed of "1" gives the pass label, "2" gives the fail label, and anything else
            // gives an empty string.
            val hasPassed: String?
            if (quarter.hasPassed == "1"){

                hasPassed =  "<font color='#007400'><strong>" + resources.getString(R.string.pass) + "</strong></font>"
            }
            else if (quarter.hasPassed == "2"){

                hasPassed = "<font color='#ED1C24'><strong>"+ resources.getString(R.string.fail) + "</strong></font>"
            }
            else
                hasPassed = ""

            label = "<font color='#0FA8E0'><strong>" + resources.getString(R.string.average) + "</strong></font>"
            val averageRow = Exam()
            // The summary rows get the id "-1" and no designType, unlike the two header rows.
            averageRow.id = "-1"
            averageRow.grade = "<font><strong>" + quarter.studentAverage + "/</strong>" + quarter.studentAverageTotalGrade + "</font>"
            // For example, an average of "15" out of "20" gives
            // "<font><strong>15/</strong>20</font>", while an empty, null or "0" average blanks
            // the grade.
            if (quarter.studentAverage.isNullOrEmpty() || quarter.studentAverage == "0"){

                averageRow.grade = ""
            }
            averageRow.hasPassed = hasPassed
            averageRow.subject = label
            quarter.exams?.add(averageRow)

            val headerRankRow = Exam()
            headerRankRow.designType = "header_rank"
            quarter.exams?.add(headerRankRow)

            label = "<font color='#0FA8E0'><strong>" + resources.getString(R.string.class_rank) + "</strong></font>"
            val classRankRow = Exam()
            classRankRow.id = "-1"
            // The rank rows carry the rank value in hasPassed, and classRank and sectionRank must
            // be non-null or !! throws.
            classRankRow.hasPassed = quarter.classRank!!
            classRankRow.subject = label
            quarter.exams?.add(classRankRow)

            label = "<font color='#0FA8E0'><strong>" + resources.getString(R.string.section_rank) + "</strong></font>"
            val sectionRankRow = Exam()
            sectionRankRow.id = "-1"
            sectionRankRow.hasPassed = quarter.sectionRank!!
            sectionRankRow.subject = label
            quarter.exams?.add(sectionRankRow)
        }

        val adapter = ExamAdapter(activity, ArrayList(list))
        // list and objectsList hold the same quarters in the same order, so parentPosition indexes
        // the original list, and the expanded flag lands on the shared Quarter objects.
        adapter.setExpandCollapseListener(object : ExpandableRecyclerAdapter.ExpandCollapseListener {
            override fun onParentExpanded(parentPosition: Int) {
                objectsList[parentPosition].isExpanded = true

            }

            override fun onParentCollapsed(parentPosition: Int) {

                objectsList[parentPosition].isExpanded = false
            }
        })

        recyclerView?.adapter = adapter
        recyclerView?.layoutManager = LinearLayoutManager(activity)
    }

    fun getExams(){

        // studentId stays null until setUserVisibleHint has read the arguments, and the first call
        // here comes after that read.
        val values = ContentValues()
        values.put("studentID", studentId)

        // Both callbacks hide the progress layout first, before their isAdded check, so it does
        // not stay up once a reply arrives.
        linearlayoutProgress?.visibility = View.VISIBLE
        ServiceClient.getExams(values, object : ResponseCallback{

            override fun onSuccess(result: Any?) {

                linearlayoutProgress?.visibility = View.GONE
                // Skipped, like a failure, when the fragment is detached.
                if (!isAdded) return
                val response = result as ResponseServer<ResponseExams>
                val (hasError, showRetry) = handleServerErrors(activity?.applicationContext!!, response)
                // Server errors stop processing. Only errors not handled there offer a retry.
                if (hasError == true){

                    if (showRetry == true){

                        // The first lambda is empty here, whereas in onFailure it finishes the
                        // activity; the second lambda retries in both places.
                        AlertsHelper.dialogConnectionError( activity,  {},  {
                            getExams()
                        })
                    }
                    return
                }

                // A missing data or quarter field throws through !!; only an empty list switches
                // to the empty layout.
                val objectsList = response.data?.quarter!!
                if (objectsList.isEmpty()){

                    linearlayoutEmpty?.visibility = View.VISIBLE
                    recyclerView?.visibility = View.GONE
                }
                else{

                    linearlayoutEmpty?.visibility = View.GONE
                    recyclerView?.visibility = View.VISIBLE

                    setupAdapter(objectsList)
                }
            }
            override fun onFailure(result: Any?) {

                linearlayoutProgress?.visibility = View.GONE
                if (isAdded){

                    AlertsHelper.dialogConnectionError( activity,  {
                        activity?.finish()
                    },
                        {
                        getExams()
                    })
                }
            }
        })
    }
}
