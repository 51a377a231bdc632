/*
 * Shows a searchable list inside a ListDialogFragment. The arguments carry a JSON string and a
 * class name, which are decoded into Classe, Subject or Student objects, and the list is filtered
 * as the user types. A tapped row is passed to the callback from setCallback, and then the parent
 * dialog is dismissed. Without a callback, a tap only dismisses the dialog.
 */
package fragments

import adapter.SearchDialogItemAdapter

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import custom.SimpleDividerItemDecorationRecyclerView

import models.Classe
import models.Student
import models.Subject

import net.obtavel.edustaff.R

import utils.jsonToList

class SearchListFragment : Fragment(), SearchDialogItemAdapter.OnItemClickListener {
    var mRecyclerView: RecyclerView? = null
    var adapter: SearchDialogItemAdapter? = null
    /**
     * Starts empty, so the adapter gets an empty list when array_data is absent or class_name
     * matches none of the three types.
     */
    private var mArray: List<Any>? = ArrayList<Any>()
    private var mCallback: DialogInterface? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Any views already in the container are cleared before this layout is inflated.
        container?.removeAllViews()
        val view = inflater.inflate(R.layout.fragment_search_recyclerview, container, false)
        mRecyclerView = view.findViewById(R.id.mRecyclerView) as RecyclerView
        mRecyclerView?.setHasFixedSize(true)
        mRecyclerView?.layoutManager = LinearLayoutManager(activity)
        mRecyclerView?.addItemDecoration(SimpleDividerItemDecorationRecyclerView(activity!!.applicationContext, resources, R.drawable.divider_line))
        // Arguments must be set; the non-null assertion throws when they are missing.
        if (arguments?.containsKey("array_data")!!) {
            var objectsList = arguments?.getString("array_data")
            // The class name must equal one of the three fully qualified names exactly.
            if (arguments?.getString("class_name") == "models.Classe") {
                mArray = objectsList?.let { jsonToList(it, Classe::class.java) }
            } else if (arguments?.getString("class_name") == "models.Subject") {
                mArray = objectsList?.let { jsonToList(it, Subject::class.java) }
            } else if (arguments?.getString("class_name") == "models.Student") {
                mArray = objectsList?.let { jsonToList(it, Student::class.java) }
            }
        }
        // The adapter gets a new ArrayList built from mArray, so it does not hold the decoded list
        // itself.
        adapter = SearchDialogItemAdapter(activity!!.applicationContext, ArrayList<Any>(mArray))
        adapter?.setOnItemClickListener(this)
        mRecyclerView?.adapter = adapter
        val mInputSearchEditText = view.findViewById(R.id.EditSearch) as EditText
        mInputSearchEditText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every text change filters again using the full current text, not just the
                // characters that changed.
                adapter?.getFilter()?.filter(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {}
        })
        return view
    }

    override fun onRowClick(v: SearchDialogItemAdapter.ItemViewHolder, obj: Any) {
        mCallback?.onDialogAction(obj)
        // The cast requires this fragment to be hosted by a ListDialogFragment and fails
        // otherwise.
        var dialogFragment: ListDialogFragment = parentFragment as ListDialogFragment
        dialogFragment.dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // When the view is destroyed, a SearchListFragment still sitting in the mainfragment
        // container is removed in its own transaction.
        activity?.supportFragmentManager?.also { manager ->
            manager.findFragmentById(R.id.mainfragment)?.also { fragment ->
                if(fragment is SearchListFragment) manager.beginTransaction().apply {
                    remove(fragment)
                    commit()
                }
            }
        }
    }

    fun setCallback(_callback: DialogInterface?) {
        mCallback = _callback;
    }
}
