/*
 * Shows phone entries decoded from the "array_phone" JSON argument and passes the tapped entry's
 * number to a registered callback. onCreateView decodes the list, builds the adapter from a copy
 * of it and then swaps the progress layout for the RecyclerView. onRowClick maps the clicked
 * position back into mArray, so the adapter and mArray must keep the same order; it then dismisses
 * the enclosing ListDialogFragment.
 */
package fragments

import adapter.PhoneDialogItemAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import custom.SimpleDividerItemDecorationRecyclerView
import models.Phone
import net.obtavel.edustaff.R
import utils.jsonToList

class PhoneCallFragment  : Fragment(), PhoneDialogItemAdapter.OnItemClickListener {

    var mRecyclerView           : RecyclerView?             = null
    var linearlayoutProgress    : LinearLayout?             = null
    var adapter                 : PhoneDialogItemAdapter?   = null
    /**
     * Empty by default, so without an "array_phone" argument the list shows no rows.
     */
    private var mArray          : List<Phone>?              = mutableListOf()
    private var mCallback       : DialogInterface?          = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        container?.removeAllViews()
        val view= inflater.inflate(R.layout.fragment_recyclerview, container, false)
        mRecyclerView           = view.findViewById<View>(R.id.mRecyclerView) as RecyclerView
        linearlayoutProgress    = view.findViewById<View>(R.id.linearlayoutProgress) as LinearLayout

        if (mRecyclerView!=null) {
            mRecyclerView!!.setHasFixedSize(true)
        }
        if (mRecyclerView!=null) {
            mRecyclerView!!.layoutManager       = LinearLayoutManager(activity?.application)
        }
        if (mRecyclerView!=null) {
            mRecyclerView!!.addItemDecoration   (SimpleDividerItemDecorationRecyclerView(activity!!.applicationContext, resources, R.drawable.divider_line))
        }

        if (arguments?.containsKey("array_phone")!!) {
            // let runs the decoding only when the stored string is non-null.
            mArray          = arguments?.getString("array_phone")?.let {
                jsonToList(it, Phone::class.java)
            }
        }

        // The adapter gets its own ArrayList in the same order as mArray, which onRowClick relies
        // on to turn a position back into a Phone.
        adapter = PhoneDialogItemAdapter(activity!!.applicationContext, ArrayList(mArray!!))

        if (adapter!=null) {
            adapter!!.setOnItemClickListener(this)
        }
        if (mRecyclerView!=null) {
            mRecyclerView!!.adapter = adapter
        }
        // Decoding runs synchronously above, so the progress layout is hidden and the list shown
        // within this same call.
        linearlayoutProgress?.visibility    = View.GONE
        mRecyclerView?.visibility           = View.VISIBLE
        return view
    }

    /**
     * Sends only the number of the Phone at the clicked position, e.g. position 2 sends
     * mArray[2].number; the parent must be a ListDialogFragment for the cast to succeed.
     */
    override fun onRowClick(v  : PhoneDialogItemAdapter.ItemViewHolder, position: Int) {
        if (mCallback!=null) {
            val number      = mArray?.get(position)?.number
            mCallback!!.onDialogAction(number)
        }
        (parentFragment as ListDialogFragment).dismiss()
    }

    /**
     * After this view is torn down, removes any PhoneCallFragment found in the activity's
     * mainfragment container.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val fm      = activity?.supportFragmentManager
        var fragment : Fragment?  = null
        if (fm!=null) {
            fragment = fm.findFragmentById(R.id.mainfragment)
        }

        if (fragment is PhoneCallFragment) {
            val ft  = fm!!.beginTransaction()
            ft.remove(fragment)
            ft.commit()
        }
    }

    /**
     * Must be set before a row is tapped for the number to be delivered.
     */
    fun setCallback(_callback: DialogInterface?) {
        mCallback = _callback
    }
}
