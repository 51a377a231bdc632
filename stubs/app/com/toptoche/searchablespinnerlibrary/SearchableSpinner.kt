// Replacement for the searchable spinner library's SearchableSpinner
// (com.toptoche.searchablespinnerlibrary; the fork the login screen uses, with setHintText and
// setRtl, is served by no registry): an XML-inflatable spinner (schoolSelect in activity_login).
// Until an item is chosen it shows the hint text: the adapter handed to it is wrapped with the
// hint in front, while setSelection and the OnItemSelectedListener keep the positions of the
// caller's adapter (the hint itself is never reported). A tap opens a dialog with the title, a
// search box that narrows the list to the items containing its text (ignoring case), the items,
// and the positive button, which closes it. Choosing an item selects it and closes the dialog.
package com.toptoche.searchablespinnerlibrary

import android.app.AlertDialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SpinnerAdapter
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner

class SearchableSpinner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatSpinner(context, attrs) {

    private var items: SpinnerAdapter? = null
    private var hintAdapter: HintAdapter? = null
    private var title: String? = null
    private var positiveButton: String? = null
    private var hintText: String? = null
    private var rtl = false

    fun setTitle(title: String) {
        this.title = title
    }

    fun setPositiveButton(text: String) {
        positiveButton = text
    }

    fun setHintText(hintText: String) {
        this.hintText = hintText
        hintAdapter?.notifyDataSetChanged()
    }

    fun setRtl(rtl: Boolean) {
        this.rtl = rtl
        layoutDirection = direction()
    }

    override fun setAdapter(adapter: SpinnerAdapter?) {
        if (adapter == null || adapter is HintAdapter) {
            super.setAdapter(adapter)
            return
        }
        items = adapter
        val wrapper = HintAdapter(adapter)
        hintAdapter = wrapper
        super.setAdapter(wrapper)
    }

    /** Selects the caller's item at [position]. */
    override fun setSelection(position: Int) {
        super.setSelection(if (hintAdapter != null) position + 1 else position)
    }

    override fun setOnItemSelectedListener(listener: AdapterView.OnItemSelectedListener?) {
        if (listener == null) {
            super.setOnItemSelectedListener(null)
            return
        }
        super.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (hintAdapter == null) {
                    listener.onItemSelected(parent, view, position, id)
                } else if (position > 0) {
                    listener.onItemSelected(parent, view ?: this@SearchableSpinner, position - 1, id)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                listener.onNothingSelected(parent)
            }
        })
    }

    override fun performClick(): Boolean {
        val source = items
        val labels = ArrayList<String>()
        if (source != null) {
            for (i in 0 until source.count) {
                labels.add(source.getItem(i).toString())
            }
        }

        val shown = ArrayList<Int>()
        val listAdapter = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, ArrayList())
        fun filter(query: String) {
            shown.clear()
            for (i in labels.indices) {
                if (labels[i].contains(query, ignoreCase = true)) {
                    shown.add(i)
                }
            }
            listAdapter.clear()
            listAdapter.addAll(shown.map { labels[it] })
        }
        filter("")

        val search = EditText(context)
        search.setHint(android.R.string.search_go)
        search.setSingleLine()
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                filter(s.toString())
            }
        })

        val list = ListView(context)
        list.adapter = listAdapter

        val content = LinearLayout(context)
        content.orientation = LinearLayout.VERTICAL
        content.layoutDirection = direction()
        content.addView(search, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        content.addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        val dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setView(content)
            .setPositiveButton(positiveButton) { d, _ -> d.dismiss() }
            .create()
        list.setOnItemClickListener { _, _, position, _ ->
            setSelection(shown[position])
            dialog.dismiss()
        }
        dialog.show()
        dialog.window?.decorView?.layoutDirection = direction()
        return true
    }

    private fun direction(): Int = if (rtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR

    /** The caller's adapter with the hint text in front, at position 0. */
    private inner class HintAdapter(private val source: SpinnerAdapter) : BaseAdapter() {

        override fun getCount(): Int = source.count + 1

        override fun getItem(position: Int): Any? = if (position == 0) hintText else source.getItem(position - 1)

        override fun getItemId(position: Int): Long = if (position == 0) -1L else source.getItemId(position - 1)

        override fun getViewTypeCount(): Int = source.viewTypeCount

        override fun getItemViewType(position: Int): Int =
            if (position == 0) AdapterView.ITEM_VIEW_TYPE_IGNORE else source.getItemViewType(position - 1)

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            if (position > 0) {
                return source.getView(position - 1, convertView, parent)
            }
            // The hint is shown in the caller's item view, when there is one to copy.
            val view = if (source.count > 0) source.getView(0, null, parent) else TextView(context)
            if (view is TextView) {
                view.text = hintText
            }
            return view
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
            getView(position, convertView, parent)
    }
}
