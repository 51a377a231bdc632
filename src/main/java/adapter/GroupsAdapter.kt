/*
 * Lists groups in a RecyclerView as a selectable list, with a null entry shown as a load-more row.
 * Each row shows the group name, a staff or students label chosen by its type, and a check icon
 * when the group is selected. Tapping a row flips the selected flag on the Group object itself and
 * redraws the list. setList fills the shown list and its unfiltered source, and the name filter
 * swaps between subsets holding the same Group objects, so selections survive filtering and
 * clearing the query.
 */
package adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import models.Group

import net.obtavel.edustaff.R

class GroupsAdapter(private val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {
    private var onMenuActionListener: ((Group) -> Unit)? = null
    private var items = mutableListOf<Group?>()
    private var itemsFiltered = mutableListOf<Group?>()
    /**
     * Same list object as items after setList, so an appended null marker sits in both until
     * removeNullableObject.
     */
    private var initialItems = mutableListOf<Group?>()
    private val TYPE_DEFAULT = 0
    private val TYPE_LOAD_MORE = 1

    fun setOnActionListener(listener: (Group) -> Unit) {
        this.onMenuActionListener = listener
    }

    override fun getItemViewType(position: Int): Int {
        // For example, [A, null] gives TYPE_DEFAULT at 0 and TYPE_LOAD_MORE at 1.
        return if (items[position] == null) TYPE_LOAD_MORE else TYPE_DEFAULT
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_DEFAULT) {
            DefaultViewHolder(LayoutInflater.from(context).inflate(
                R.layout.row_group, parent, false))
        } else {
            LoadMoreViewHolder(LayoutInflater.from(context).inflate(
                R.layout.row_loadmore,
                parent, false
            ))
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is DefaultViewHolder) {
            val group = items[position]
            holder.itemView.findViewById<TextView>(R.id.txtGroupName).text = group?.name
            // Only the exact type "teachers" gets the staff label and color; any other value, null
            // included, shows the students label.
            if(group?.type == "teachers"){
                holder.itemView.findViewById<TextView>(R.id.txtGroupType).setTextColor(ContextCompat.getColor(context, R.color.colorAgenda))
                holder.itemView.findViewById<TextView>(R.id.txtGroupType).text = context.getString(R.string.staff_groups)
            }else{
                holder.itemView.findViewById<TextView>(R.id.txtGroupType).setTextColor(ContextCompat.getColor(context, R.color.colorSplashStart))
                holder.itemView.findViewById<TextView>(R.id.txtGroupType).text = context.getString(R.string.students_groups)
            }
            holder.itemView.findViewById<LinearLayout>(R.id.linearootgroup)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        // Read at click time so the toggle hits the group now under the row even
                        // after filtering; the whole list is then notified so the check icon is
                        // rebound.
                        val objectToLaunch = items[holder.layoutPosition]
                        if (objectToLaunch != null)
                            objectToLaunch.selected = !objectToLaunch.selected
                        notifyDataSetChanged()
                    }

                })
            // Only non-null positions reach this holder type, since getItemViewType routes null to
            // the load-more type.
            if(group?.selected!!){
                holder.itemView.findViewById<ImageView>(R.id.iVCheck).visibility = View.VISIBLE
            }else{
                // INVISIBLE rather than GONE keeps the icon's space, so the row layout stays the
                // same.
                holder.itemView.findViewById<ImageView>(R.id.iVCheck).visibility = View.INVISIBLE
            }
        }
    }

    inner class DefaultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    class LoadMoreViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    override fun getFilter(): Filter = object : Filter() {
        /**
         * Case-insensitive substring match on the name, so query "math" keeps "Mathematics 2".
         * Null rows never match, so the marker is left out, while an empty query returns the whole
         * source including it. Runs on the filter's worker thread.
         */
        override fun performFiltering(charSequence: CharSequence): FilterResults {

            itemsFiltered = if (charSequence.toString().isEmpty()) {
                initialItems
            } else {
                val resultList = ArrayList<Group?>()
                for (row in initialItems) {
                    //Filtrage
                    if (row?.name?.toLowerCase()?.contains(charSequence.toString().toLowerCase()) == true) {
                        resultList.add(row)
                    }
                }
                resultList
            }
            val filterResults = FilterResults()
            filterResults.values = itemsFiltered

            return filterResults
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
            items = filterResults.values as MutableList<Group?>
            notifyDataSetChanged()
        }
    }

    /**
     * A call with only a list picks this overload; the defaulted one below runs only when an extra
     * argument is given.
     */
    fun setList(newList: List<Group?>) {
        items = newList.toMutableList()
        initialItems = items
        notifyDataSetChanged()
    }

    fun setList(
        newList: List<Group?>,
        canLoadMore: Boolean = false,
        shouldNotifyDataSetChanged: Boolean = true
    ) {
        items = newList.toMutableList()
        initialItems = items
        if (canLoadMore)
            items.add(null)
        if(shouldNotifyDataSetChanged)
            notifyDataSetChanged()
    }

    fun removeNullableObject() {
        // Removes only the first null, from the shown list and from the unfiltered source.
        items.remove(null)
        initialItems.remove(null)
        notifyDataSetChanged()
    }
}
