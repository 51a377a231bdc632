/*
 * Feeds a RecyclerView with one row per group's latest message and an optional trailing null entry
 * that is drawn as a load-more row. getItemViewType picks the row kind by checking whether the
 * entry is null, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills in
 * only the message rows. Callers replace the whole list through setList, which can append the null
 * marker, and later drop the marker with removeNullableObject. Clicking a message row passes its
 * current position and entry to the listener set by setOnActionListener.
 */
package adapter

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import models.LastGroupMessage
import net.obtavel.edustaff.R
import utils.decodeString
import java.util.Date

class GroupsLastMessageAdapter(
    private val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * A null entry stands for the load-more row, and every other entry is a message row.
     */
    private var items: MutableList<LastGroupMessage?> = mutableListOf()

    private val TYPE_LOAD_MORE = 1
    private var TYPE_DEFAULT = 0


    private var onLayoutActionListener: ((position: Int, item: LastGroupMessage) -> Unit)? = null

    fun setOnActionListener(listener: (position: Int, item: LastGroupMessage) -> Unit) {
        this.onLayoutActionListener = listener
    }

    override fun getItemViewType(position: Int): Int {
        return if (items[position] == null)
            TYPE_LOAD_MORE
        else
            TYPE_DEFAULT
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return if (viewType == TYPE_DEFAULT) {
            DefaultViewHolder(
                LayoutInflater.from(context).inflate(R.layout.row_list_message, parent, false)
            )
        } else {
            LoadMoreViewHolder(
                LayoutInflater.from(context).inflate(R.layout.row_loadmore, parent, false)
            )
        }

    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is DefaultViewHolder) {
            // Only non-null entries reach this branch, because null entries get the load-more
            // type. The !! means a row whose message or text is null throws here.
            val item = items[position]
            holder.itemView.findViewById<TextView>(R.id.txtGroupName).text = item?.group?.name
            var message = decodeString(item?.message?.text!!)
            // Line breaks become spaces so the preview stays on one line. Text longer than 50
            // characters is cut, so a 60-character message shows its first 50 characters plus
            // "..." (53 in all).
            message = message.replace("\r", " ").replace("\n", " ")
            if (message.length > 50) message = message.take(50) + "..."
            holder.itemView.findViewById<TextView>(R.id.txtLastMessage).text = message
            val date = Date()
            // created is read as seconds and multiplied by 1000 to get the milliseconds that Date
            // and DateUtils expect.
            date.time = item?.message?.created!!.toLong() * 1000
            val timeAgo : String = DateUtils.getRelativeTimeSpanString(date.time,
                System.currentTimeMillis(),DateUtils.SECOND_IN_MILLIS).toString()
            holder.itemView.findViewById<TextView>(R.id.txtLastMessageDate).text = timeAgo
            // Only the exact value "teachers" gets the staff label and colour. Any other type,
            // null included, gets the students label.
            if (item.group?.type == "teachers"){
                holder.itemView.findViewById<TextView>(R.id.txtGroupType).text = context.getString(R.string.staff_groups)
                holder.itemView.findViewById<TextView>(R.id.txtGroupType).setTextColor(ContextCompat.getColor(context, R.color.colorAgenda))

            }else{
                holder.itemView.findViewById<TextView>(R.id.txtGroupType).text = context.getString(R.string.students_groups)
                holder.itemView.findViewById<TextView>(R.id.txtGroupType).setTextColor(ContextCompat.getColor(context, R.color.colorSplashStart))
            }
            // The listener is attached again on each bind. It reads layoutPosition when the click
            // happens, so it reports where the row is then, and it skips null entries.
            holder.itemView.findViewById<LinearLayout>(R.id.rootGroupMessage).setOnClickListener {
                val clickedItem = items[holder.layoutPosition]
                clickedItem?.let {
                    onLayoutActionListener?.let { listener -> listener(holder.layoutPosition, clickedItem) }
                }
            }
            val lastMessage = item.message
            // Only the string "1" counts as read, so any other value or a null message shows the
            // new-message icon. Both branches set the visibility because recycled rows would
            // otherwise keep the previous row's state.
            if (lastMessage?.isRead == "1"){
                holder.itemView.findViewById<ImageView>(R.id.ivHasNewMessage).visibility = View.GONE
            } else{
                holder.itemView.findViewById<ImageView>(R.id.ivHasNewMessage).visibility = View.VISIBLE
            }
        }
    }

    inner class DefaultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {}
    class LoadMoreViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    fun setList(newList: List<LastGroupMessage?>) {
        this.items = newList.toMutableList()
        notifyDataSetChanged()
    }

    /**
     * canLoadMore appends a null so the list ends with a load-more row. Passing false for
     * shouldNotifyDataSetChanged leaves the refresh to the caller. A call with only a list
     * resolves to the one-argument overload above.
     */
    fun setList(
        newList: List<LastGroupMessage?>,
        canLoadMore: Boolean = false,
        shouldNotifyDataSetChanged: Boolean = true
    ) {
        this.items = newList.toMutableList()
        if (canLoadMore)
            this.items.add(null)

        if (shouldNotifyDataSetChanged) notifyDataSetChanged()
    }

    /**
     * remove(null) drops only the first null entry. The copy is modified and then swapped in, and
     * the whole list is redrawn.
     */
    fun removeNullableObject() {
        val mutableItems = items.toMutableList()
        mutableItems.remove(null)
        items = mutableItems
        notifyDataSetChanged()
    }

}
