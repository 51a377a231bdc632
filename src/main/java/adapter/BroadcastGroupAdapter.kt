/*
 * Shows groups in a RecyclerView, where a null entry at the end stands for a loading row.
 * getItemViewType picks the row type from whether the entry is null, onCreateViewHolder inflates
 * the matching layout, and onBindViewHolder fills only group rows. setList replaces the list and
 * can append that null marker, and removeNullableObject takes it away again. Row clicks go to the
 * listener given to setOnActionListener.
 */
package adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.row_group_broadcast.view.*
import models.Group
import net.obtavel.edustaff.R

class BroadcastGroupAdapter(private val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Null entries mark the load-more row; every other entry is a group.
     */
    private var items = mutableListOf<Group?>()
    private var onMenuActionListener: ((Group) -> Unit)? = null
    private var TYPE_DEFAULT = 0
    private val TYPE_LOAD_MORE = 1

    fun setOnActionListener(
        listener: (Group) -> Unit
    ) {
        this.onMenuActionListener = listener
    }

    /**** Determine the view type based on the position value  */
    override fun getItemViewType(position: Int): Int {
        // A list of three groups plus the marker yields the types 0, 0, 0, 1.
        return if (items[position] == null) {
            TYPE_LOAD_MORE
        } else TYPE_DEFAULT
    }

    /****
     * To determine the view type and the items to be displayed
     * based on the view type
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        if (viewType == TYPE_DEFAULT) {
            val itemView =
                LayoutInflater.from(context).inflate(R.layout.row_group_broadcast, parent, false)
            viewHolder = DefaultViewHolder(itemView)
        } else {
            val itemView =
                LayoutInflater.from(context).inflate(R.layout.row_loadmore, parent, false)
            viewHolder = LoadMoreViewHolder(itemView)
        }
        return viewHolder
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is DefaultViewHolder) {
            val model: Group? = items.get(position)

            holder.itemView.apply {
                // A null model sets the name text to null.
                txtGroupName.text = model?.name

                linearootgroup.setOnClickListener {
                    // Reads the item at the holder's current layout position when clicked, not the
                    // bound position, and does nothing for a null entry or when no listener is
                    // set.
                    items[holder.layoutPosition]?.let { item -> onMenuActionListener?.invoke(item) }
                }
            }
        }
    }

    fun setList(newList: List<Group>) {
        items = newList.toMutableList()
        notifyDataSetChanged()
    }


    /**
     * With canLoadMore true, three groups become four entries with the last one null; with
     * shouldNotifyDataSetChanged false, the caller must refresh the view.
     */
    fun setList(
        newList: List<Group>,
        canLoadMore: Boolean = false,
        shouldNotifyDataSetChanged: Boolean = true
    ) {
        items = newList.toMutableList()
        if (canLoadMore) {
            items.add(null)
        }
        if (shouldNotifyDataSetChanged) {
            notifyDataSetChanged()
        }
    }

    fun removeNullableObject() {
        // remove(null) drops only the first null entry.
        items.remove(null)
        notifyDataSetChanged()
    }

    /****
     * The ViewHolder class used to instantiate views from item view
     */
    /**TYPE_LOAD_MORE */
    class LoadMoreViewHolder internal constructor(view: View) :
        RecyclerView.ViewHolder(view) {
        val view: View

        init {
            this.view = view
        }
    }

    /**TYPE_DEFAULT */
    inner class DefaultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
