/*
 * Shows a RecyclerView of items decoded from the "array_data" JSON argument and hands the tapped
 * item to a registered callback. onCreateView uses the "class_name" argument to choose Option or
 * SchoolBranch as the item type and builds the adapter from the result. A tap delivers the item
 * and then dismisses the enclosing ListDialogFragment.
 */
package fragments

import adapter.SearchDialogItemAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import custom.SimpleDividerItemDecorationRecyclerView
import models.Option
import models.SchoolBranch
import net.obtavel.edustaff.R
import utils.jsonToList

class ListFragment  : Fragment(), SearchDialogItemAdapter.OnItemClickListener {

    var mRecyclerView: RecyclerView? = null
    var adapter: SearchDialogItemAdapter? = null
    /**
     * Starts as an empty list, so a missing "array_data" argument or an unmatched "class_name"
     * gives an empty list rather than null.
     */
    private var mArray     : List<*>? = mutableListOf<Any>()
    private var mCallback  : DialogInterface? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Clears the container before inflating; attachToRoot is false, so the fragment manager
        // attaches the returned view.
        container?.removeAllViews()
        val view= inflater.inflate(R.layout.fragment_list_recyclerview, container, false)
        mRecyclerView = view.findViewById<View>(R.id.mRecyclerView) as RecyclerView

        if (mRecyclerView!=null) {
            mRecyclerView!!.setHasFixedSize(true)
        }
        if (mRecyclerView!=null) {
            mRecyclerView!!.layoutManager       = LinearLayoutManager(activity)
        }
        if (mRecyclerView!=null) {
            mRecyclerView!!.addItemDecoration   (SimpleDividerItemDecorationRecyclerView(activity!!.applicationContext, resources, R.drawable.divider_line))
        }

        // The item type of the JSON list is given by the "class_name" argument
        if (arguments?.containsKey("array_data")!!) {
            val res             = arguments?.getString("array_data")
            // Only these two exact names are decoded; any other value leaves mArray at its initial
            // empty list.
            if (arguments?.getString("class_name")=="models.Option"){
                mArray          = if (res!=null) jsonToList(res, Option::class.java) else null
            } else if (arguments?.getString("class_name")=="models.SchoolBranch"){
                mArray          = if (res!=null) jsonToList(res, SchoolBranch::class.java) else null
            }
        }

        // filterNotNull drops null entries, so the adapter gets a fresh ArrayList holding only
        // non-null items.
        adapter = SearchDialogItemAdapter(activity!!.applicationContext, ArrayList<Any>(mArray!!.filterNotNull()))

        if (adapter!=null) {
            adapter!!.setOnItemClickListener(this)
        }
        if (mRecyclerView!=null) {
            mRecyclerView!!.adapter = adapter
        }
        return view
    }

    /**
     * The item goes to the callback only if one was set, but the dialog is dismissed either way;
     * the cast throws ClassCastException unless the parent is a ListDialogFragment.
     */
    override fun onRowClick(v: SearchDialogItemAdapter.ItemViewHolder, obj: Any) {
        if (mCallback!=null) {
            mCallback!!.onDialogAction(obj)
        }
        (parentFragment as ListDialogFragment).dismiss()
    }

    /**
     * Removes whatever ListFragment sits in the activity's mainfragment container, not necessarily
     * this instance, with a committed transaction.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val fm = activity?.supportFragmentManager
        var fragment : Fragment?  = null
        if (fm!=null) {
            fragment = fm.findFragmentById(R.id.mainfragment)
        }
        if (fragment is ListFragment) {
            val ft  = fm!!.beginTransaction()
            ft.remove(fragment)
            ft.commit()
        }
    }

    fun setCallback(_callback: DialogInterface?) {
        mCallback = _callback
    }
}
