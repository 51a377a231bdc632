/*
 * Lists staff directory entries in a RecyclerView, with full name and circular photo per row and a
 * load-more row wherever the list holds null. setList fills the shown list and its unfiltered
 * source, optionally appending the null marker. The filter swaps the shown list for a name-matched
 * subset or back to the source, and row clicks pass the entry to the setOnActionListener callback.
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

import custom.CustomPicasso

import de.hdodenhof.circleimageview.CircleImageView

import models.Directory

import net.obtavel.edustaff.R

class DirectoryAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    Filterable {
    private var onMenuActionListener: ((Directory) -> Unit)? = null
    private var items = mutableListOf<Directory?>()
    private var itemsFiltered = mutableListOf<Directory?>()
    /**
     * Unfiltered source for the filter; setList makes it the same list object as items, so an
     * appended null marker is in both.
     */
    private var initialItems = mutableListOf<Directory?>()
    private val TYPE_DEFAULT = 0
    private val TYPE_LOAD_MORE = 1

    fun setOnActionListener(listener: (Directory) -> Unit) {
        this.onMenuActionListener = listener
    }

    override fun getItemViewType(position: Int): Int {
        // For example, [A, B, null] gives TYPE_DEFAULT at 0 and 1 and TYPE_LOAD_MORE at 2.
        return if (items[position] == null) TYPE_LOAD_MORE else TYPE_DEFAULT
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_DEFAULT) {
            DefaultViewHolder(LayoutInflater.from(context).inflate(
                R.layout.row_directory, parent, false))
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
            val directory = items[position]
            holder.itemView.findViewById<TextView>(R.id.txtStaffName).text = directory?.firstName + " " + directory?.lastName
            holder.itemView.findViewById<LinearLayout>(R.id.rootDirectory)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        // Uses the position at click time, so after filtering the listener gets
                        // the entry now under the row; the null check keeps the marker out.
                        val objectToLaunch = items[holder.layoutPosition]
                        if (objectToLaunch != null)
                            onMenuActionListener?.invoke(objectToLaunch)
                    }

                })
            CustomPicasso.with(context).load(directory?.photo).placeholder(R.drawable.ic_default_pic).into(
                holder.itemView.findViewById<CircleImageView>(R.id.IvPicture)
            )
        }
    }

    inner class DefaultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    class LoadMoreViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    override fun getFilter(): Filter = object : Filter() {
        /**
         * Runs on the filter's worker thread, before publishResults runs on the main thread. A
         * case-insensitive substring test on first or last name keeps rows, so query "an" keeps a
         * row with first name "Anna". Null rows never match, so the marker drops out, while an
         * empty query returns the whole source with the marker still in it.
         */
        override fun performFiltering(charSequence: CharSequence): FilterResults {

            itemsFiltered = if (charSequence.toString().isEmpty()) {
                initialItems
            } else {
                val resultList = ArrayList<Directory?>()
                for (row in initialItems) {
                    //Filtrage
                    if (row?.firstName?.toLowerCase()
                            ?.contains(charSequence.toString().toLowerCase()) == true || row?.lastName?.toLowerCase()?.contains(
                            charSequence.toString().toLowerCase()
                        ) == true
                    ) {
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
            items = filterResults.values as MutableList<Directory?>
            notifyDataSetChanged()
        }
    }

    /**
     * A call with only a list resolves to this overload; the defaulted one below is used only when
     * an extra argument is passed.
     */
    fun setList(newList: List<Directory?>) {
        items = newList.toMutableList()
        initialItems = items
        notifyDataSetChanged()
    }

    fun setList(
        newList: List<Directory?>,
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

    /**
     * Removes only the first null, from the shown list and from the unfiltered source.
     */
    fun removeNullableObject() {
        // If items and initialItems are the same object, the second remove finds nothing left when
        // only one marker was added.
        items.remove(null)
        initialItems.remove(null)
        notifyDataSetChanged()
    }
}
