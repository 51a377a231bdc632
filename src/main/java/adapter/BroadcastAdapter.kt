/*
 * Shows broadcasts in a searchable RecyclerView with the same null-as-footer convention. Three
 * lists share state: items is what the rows display, initialItems is the unfiltered list that
 * searches read, and itemsFiltered holds the last filter result. setList makes items and
 * initialItems the same list object, the filter's publishResults swaps items for the result, and
 * getList returns the broadcasts of initialItems without the footer. Rows report taps and long
 * presses through two separately set listeners.
 */
package adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import models.Broadcast
import net.obtavel.edustaff.R

class BroadcastAdapter(private val context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {
    private var items: MutableList<Broadcast?> = arrayListOf()
    private var itemsFiltered: MutableList<Broadcast?> = arrayListOf()
    /**
     * Changed only by setList and removeNullableObject; filtering reads it but never replaces it.
     */
    private var initialItems: MutableList<Broadcast?> = arrayListOf()

    private var onMenuActionListener: ((Broadcast) -> Unit)? = null
    private var onLongClickActionListener: ((Broadcast) -> Unit)? = null


    private val TYPE_LOAD_MORE = 1
    private var TYPE_DEFAULT = 0

    fun setOnActionListener(listener: (Broadcast)->Unit){
        this.onMenuActionListener = listener
    }

    fun setOnLongClickActionListener(listener: (Broadcast) -> Unit){
        this.onLongClickActionListener = listener
    }

    /**
     * A null item is the footer; with two broadcasts plus a footer only position 2 gets
     * TYPE_LOAD_MORE.
     */
    override fun getItemViewType(position: Int) =  if (items[position] == null) TYPE_LOAD_MORE else TYPE_DEFAULT

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == TYPE_DEFAULT) {
            val v1 = LayoutInflater.from(context).inflate(R.layout.row_group, parent, false)
            holder = DefaultViewHolder(v1)
        } else {
            val v1 = LayoutInflater.from(context).inflate(R.layout.row_loadmore, parent, false)
            holder = LoadMoreViewHolder(v1)
        }
        return holder
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Only the name is bound; footer holders are left as inflated.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is DefaultViewHolder){
            holder.itemView.findViewById<TextView>(R.id.txtGroupName).text = items[position]?.name
            holder.itemView.findViewById<LinearLayout>(R.id.linearootgroup).setOnClickListener {
                val broadcast = items[holder.layoutPosition]
                if(broadcast != null){
                    (onMenuActionListener)?.invoke(broadcast)
                }
            }

            // Returning true consumes the long press, so the ordinary click listener does not also
            // fire.
            holder.itemView.findViewById<LinearLayout>(R.id.linearootgroup).setOnLongClickListener {
                val broadcast = items[holder.layoutPosition]
                if(broadcast != null){
                    (onLongClickActionListener)?.invoke(broadcast)
                }
                true
            }
        }
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Matching is a case-insensitive substring test on the name, so "sci" matches "Science
             * Club". Null entries and broadcasts without a name never match, so the footer drops
             * out of any non-empty search, while an empty query restores initialItems itself,
             * footer included.
             */
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val query = charSequence.toString()
                if (query.isEmpty()) {
                    itemsFiltered = initialItems
                } else {
                    val filteredBroadcasts = ArrayList<Broadcast?>()
                    for (broadcast in initialItems) {
                        if (broadcast?.name?.lowercase(Locale.getDefault())?.contains(query.lowercase(Locale.getDefault())) == true) {
                            filteredBroadcasts.add(broadcast)
                        }
                    }
                    itemsFiltered = filteredBroadcasts
                }

                return FilterResults().apply {
                    values = itemsFiltered
                }
            }

            @SuppressLint("NotifyDataSetChanged")
            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                // The cast holds because performFiltering always stores a MutableList in values.
                items = filterResults.values as MutableList<Broadcast?>
                notifyDataSetChanged()
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setList(newList: List<Broadcast?>) {
        this.items = newList.toMutableList()
        // Both fields point to one list object, so adding to items also changes initialItems.
        this.initialItems = this.items
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setList(newList: List<Broadcast>, canLoadMore: Boolean = false, shouldNotifyDataSetChanged: Boolean = true) {
        this.items = newList.toMutableList()
        this.initialItems = this.items
        // Because initialItems is the same object, this null lands in the unfiltered list as well.
        if (canLoadMore)
            items.add(null)

        if (shouldNotifyDataSetChanged)
            notifyDataSetChanged()
    }

    /**
     * Copies initialItems and removes the first null, so a list of three broadcasts plus a footer
     * returns three; an active search does not shrink the result.
     */
    fun getList(): ArrayList<Broadcast> {
        val finalList = ArrayList(initialItems)
        finalList.remove(null)
        return finalList as ArrayList<Broadcast>
    }

    fun removeNullableObject(){
        // Only the first null goes, as with AgendaAdapter.
        this.items = this.items.toMutableList().apply { remove(null) }
        // The footer also leaves the unfiltered list, which keeps every broadcast while a search
        // is shown.
        this.initialItems = this.initialItems.toMutableList().apply { remove(null) }
        notifyDataSetChanged()
    }

    inner class DefaultViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
    class LoadMoreViewHolder(val view: View): RecyclerView.ViewHolder(view)
}
