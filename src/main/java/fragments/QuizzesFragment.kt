/*
 * Shows a student's quizzes grouped by subject in an expandable list, fetched from the server the
 * first time the page becomes visible. newInstance stores the student id in the arguments, and
 * setUserVisibleHint copies it into mStudentID before it starts the load, so the id is in place
 * before getQuizzes builds the request. getQuizzes shows the progress layout, calls ServiceClient,
 * and on success either shows the empty layout or hands the list to setupAdapter. setupAdapter
 * copies each expand or collapse back onto the SubjectQuizes objects themselves.
 */
package fragments

import adapter.QuizAdapter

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
import connection.Responses.ResponseServer
import connection.Responses.ResponsesQuizes
import connection.ServiceClient

import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter

import helper.AlertsHelper

import models.SubjectQuizes

import net.obtavel.edustaff.R

import utils.handleServerErrors

class QuizzesFragment : Fragment() {
    private var mRecyclerView: RecyclerView? = null
    private var mLinearlayoutEmpty: LinearLayout? = null
    private var mLinearlayoutProgress: LinearLayout? = null
    /**
     * Once set to true, this is never reset, so the page becomes visible again without starting a
     * second load.
     */
    private var mVisibleToUser: Boolean = false
    private var mStudentID: String? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_recyclerview, container, false)
        mRecyclerView = view.findViewById(R.id.mRecyclerView) as RecyclerView
        mLinearlayoutEmpty = view.findViewById(R.id.linearlayoutEmpty) as LinearLayout
        mLinearlayoutProgress = view.findViewById(R.id.linearlayoutProgress) as LinearLayout
        return view
    }

    // Quizzes are loaded only the first time the page becomes visible
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        // The id is read on every visibility change, before the load check, so it is set when the
        // first load starts; a missing key keeps the earlier value.
        var arg = arguments
        if(arg != null) {
            var _studentID = arg?.getString("student_id")
            if(_studentID != null) mStudentID = _studentID
        }
        if (isVisibleToUser && !mVisibleToUser) {
            mVisibleToUser = true
            getQuizzes()
        }
    }

    fun setupAdapter(_result: List<SubjectQuizes>) {
        val adapter = QuizAdapter(activity, _result)
        adapter.setExpandCollapseListener(object : ExpandableRecyclerAdapter.ExpandCollapseListener {
            override fun onParentExpanded(parentPosition: Int) {
                // parentPosition indexes the same list the adapter shows, so the expanded state
                // lives on the model objects.
                _result[parentPosition].isExpanded = true
            }

            override fun onParentCollapsed(parentPosition: Int) {
                _result[parentPosition].isExpanded = false
            }
        })
        mRecyclerView?.setAdapter(adapter)
        mRecyclerView?.setLayoutManager(LinearLayoutManager(activity))
    }

    fun getQuizzes() {
        val data = ContentValues()
        // The id goes into the request under the key studentID and is sent as null if no argument
        // supplied it.
        data.put("studentID", mStudentID)
        mLinearlayoutProgress?.setVisibility(View.VISIBLE)
        ServiceClient.getQuizes(data, object : ResponseCallback {
            override fun onSuccess(result: Any?) {
                // The progress layout is hidden before the attach check, so it is hidden even when
                // the rest of the result is skipped.
                mLinearlayoutProgress?.setVisibility(View.GONE)
                // Skipped when the fragment is detached.
                if (!isAdded) return
                val result = result as ResponseServer<ResponsesQuizes>
                val (hasError, showRetry) = handleServerErrors(activity?.applicationContext!!, result)
                // An error handled by handleServerErrors shows nothing more; only an unhandled one
                // offers a retry, which calls getQuizzes again.
                if(hasError) {
                    if(showRetry) AlertsHelper.dialogConnectionError(activity, { }, { getQuizzes() })
                } else {
                    var quizes = result.data?.quiz as MutableList<SubjectQuizes>
                    // With zero quizzes, the empty-state layout replaces the list and no adapter
                    // is built.
                    if (quizes.size == 0) {
                        mLinearlayoutEmpty?.setVisibility(View.VISIBLE)
                        mRecyclerView?.setVisibility(View.GONE)
                    } else {
                        mLinearlayoutEmpty?.setVisibility(View.GONE)
                        mRecyclerView?.setVisibility(View.VISIBLE)
                        setupAdapter(quizes)
                    }
                }
            }

            override fun onFailure(result: Any?) {
                mLinearlayoutProgress?.setVisibility(View.GONE)
                // On a connection failure, the first dialog action finishes the whole activity and
                // the second retries the load. The retry dialog for server errors above has an
                // empty first action instead.
                AlertsHelper.dialogConnectionError(activity, { activity?.finish() },  { getQuizzes() })
            }
        })
    }

    companion object {
        /**
         * Use this factory so the student id reaches the arguments that setUserVisibleHint reads
         * later.
         */
        fun newInstance(_studentId: String): QuizzesFragment {
            val args: Bundle = Bundle()
            args.putString("student_id",_studentId)
            val fragment: QuizzesFragment = QuizzesFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
