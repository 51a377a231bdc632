/*
 * Shows a mixed list of school records (classes, subjects, students, options, branches) as
 * one-line rows in a dialog, lets the user narrow them by typed text, and reports taps. mArrayList
 * is the list currently shown, and binding, counting and clicks all read it. initialItems keeps
 * the list given at construction, and every filter run starts from it. The Filter replaces
 * mArrayList with its result and refreshes the view, so a row position always refers to the latest
 * filtered list.
 */
package adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import models.Classe
import models.Option
import models.SchoolBranch
import models.Student
import models.Subject

import net.obtavel.edustaff.R

/**
 * The adapter is itself the click listener for every row, so this one instance handles taps for
 * all of them.
 */
class SearchDialogItemAdapter(private val context: Context, private var mArrayList: ArrayList<Any>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener, Filterable {

    private var onItemClickListener: OnItemClickListener? = null
    private var itemsFiltered = ArrayList<Any>()
    private var initialItems = ArrayList<Any>()

    init {
        // Keep the full list so filtering always starts from every item
        initialItems = mArrayList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.row_item_dialog, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as ItemViewHolder
        val obj = mArrayList[position]

        // Only the top line is filled, and the object's type decides which fields form the label.
        // Student joins first and last name with a space, and objects of any other type leave the
        // row's text as it was.
        if (obj is Classe) {
            holder.topTxtview.text = obj.name
        } else if (obj is Subject) {
            holder.topTxtview.text = obj.name
        } else if (obj is Student) {
            holder.topTxtview.text = "${obj.firstName} ${obj.lastName}"
        } else if (obj is Option) {
            holder.topTxtview.text = obj.name
        } else if (obj is SchoolBranch)
            holder.topTxtview.text = obj.name
        holder.rootlinear.setOnClickListener(this)
        // The holder is stored in the tag so onClick can find the row's current position.
        holder.rootlinear.tag = holder
    }

    override fun getItemCount(): Int {
        return mArrayList.size
    }

    override fun getFilter(): Filter {
        return object : Filter() {

            override fun performFiltering(charSequence: CharSequence): FilterResults {


                val charString = charSequence.toString()
                // An empty query skips matching and shows every initial item again.
                if (charString.isEmpty()) {
                    itemsFiltered = initialItems
                } else {
                    val filteredList = ArrayList<Any>()
                    // Matching is a case-insensitive substring test: the name for Classe and
                    // Subject, and the first or last name for Student. For example, query "MA"
                    // keeps a student named "Emma". Option and SchoolBranch items are never
                    // tested, so any non-empty search drops them.
                    for (obj in initialItems) {
                        if (obj is Classe) {
                            if (obj.name?.toLowerCase()?.contains(charString.toLowerCase())!!)
                                filteredList.add(obj)
                        } else if (obj is Student) {
                            if (obj.firstName?.toLowerCase()?.contains(charString.toLowerCase())!!
                                    || obj.lastName?.toLowerCase()?.contains(charString.toLowerCase())!!
                            )
                                filteredList.add(obj)
                        } else if (obj is Subject) {
                            if (obj.name?.toLowerCase()?.contains(charString.toLowerCase())!!)
                                filteredList.add(obj)
                        }
                    }

                    itemsFiltered = filteredList


                }

                val filterResults = FilterResults()
                filterResults.values = itemsFiltered


                return filterResults
            }


            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                // Replacing the shown list here makes binding, counting and click lookups all use
                // the filtered items.
                mArrayList = filterResults.values as ArrayList<Any>
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Interface
     */
    interface OnItemClickListener {
        fun onRowClick(v: ItemViewHolder, obj: Any)
    }

    /**
     * Holder
     */
    class ItemViewHolder : RecyclerView.ViewHolder {
        var topTxtview: TextView
        var bottomTxtview: TextView
        var rootlinear: LinearLayout

        constructor(itemView: View) : super(itemView) {
            topTxtview = itemView.findViewById<TextView>(R.id.topTxtview)
            bottomTxtview = itemView.findViewById<TextView>(R.id.bottomTxtview)
            rootlinear = itemView.findViewById<LinearLayout>(R.id.rootlinear)
        }

    }

    /**
     * OnClick Event
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.rootlinear -> {
                val holder = v.tag as ItemViewHolder
                if (this.onItemClickListener != null) {
                    // adapterPosition is read at tap time, so the object comes from the list as it
                    // is now, after any filtering.
                    val obj = mArrayList[holder.adapterPosition]
                    if (obj != null) {
                        onItemClickListener!!.onRowClick(holder, obj)
                    }
                }
            }
        }
    }

    /**
     * Only one listener is kept, so a later call replaces the earlier one. Taps made before any
     * call are ignored.
     */
    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.onItemClickListener = listener
    }
}
