/*
 * Shows the members of one message in a RecyclerView, split into seen and not-seen groups, with an
 * optional load-more footer. Callers pass a list to setList, which may append a null entry.
 * getItemViewType maps that null to the footer layout and every other entry to a member row.
 * onBindViewHolder fills member rows, decides for each position whether a group header is shown,
 * and uses dateFormat to render the read time. removeNullableObject drops the footer again.
 */
package adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import custom.CustomPicasso

import de.hdodenhof.circleimageview.CircleImageView

import java.sql.Date
import java.text.SimpleDateFormat
import java.util.Calendar

import models.Member

import net.obtavel.edustaff.R

class MessageInfoAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Null entries stand for the load-more footer row; every other entry is a member row.
     */
    private var items = mutableListOf<Member?>()
    private val TYPE_LOAD_MORE = 1
    private var TYPE_DEFAULT = 0


    class LoadMoreViewHolder(val view: View) : RecyclerView.ViewHolder(view)
    inner class DefaultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemViewType(position: Int): Int {
        return if (items[position] == null) TYPE_LOAD_MORE else TYPE_DEFAULT
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return if (viewType == TYPE_DEFAULT) {
            val view =
                LayoutInflater.from(context).inflate(R.layout.row_message_info, parent, false)
            DefaultViewHolder(view)
        } else {
            val view =
                LayoutInflater.from(context).inflate(R.layout.row_loadmore, parent, false)
            LoadMoreViewHolder(view)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        if (holder is MessageInfoAdapter.DefaultViewHolder) {
            val member = items[position]
            // A header opens each group: it always appears on the first row, and after that only
            // where isRead differs from the row above. With isRead values "1", "1", "0" the
            // headers appear at rows 0 and 2, so the list is expected to arrive already grouped by
            // isRead.
            if (position == 0) {
                holder.itemView.findViewById<LinearLayout>(R.id.linearHeader).visibility =
                    View.VISIBLE
                if (member?.isRead == "1") {
                    holder.itemView.findViewById<TextView>(R.id.txtMessageInfoHeader).text =
                        context.getString(R.string.seen_by)
                } else {
                    holder.itemView.findViewById<TextView>(R.id.txtMessageInfoHeader).text =
                        context.getString(R.string.not_seen_by)
                }
            } else {
                if (items[position - 1]?.isRead != member?.isRead) {
                    holder.itemView.findViewById<LinearLayout>(R.id.linearHeader).visibility =
                        View.VISIBLE
                    if (member?.isRead == "1") {
                        holder.itemView.findViewById<TextView>(R.id.txtMessageInfoHeader).text =
                            context.getString(R.string.seen_by)
                    } else {
                        holder.itemView.findViewById<TextView>(R.id.txtMessageInfoHeader).text =
                            context.getString(R.string.not_seen_by)
                    }
                } else {
                    // The header is hidden explicitly because a recycled holder may still show a
                    // header from an earlier bind.
                    holder.itemView.findViewById<LinearLayout>(R.id.linearHeader).visibility =
                        View.GONE
                }
            }

            holder.itemView.findViewById<TextView>(R.id.txtName).text =
                "${member?.firstName} ${member?.lastName}"

            // Only read members have a time to show. The date field holds seconds, so it is
            // multiplied by 1000 before dateFormat, which expects milliseconds: "120" becomes
            // 120000.
            if (member?.isRead == "1") {
                holder.itemView.findViewById<TextView>(R.id.txtDate).visibility = View.VISIBLE
                val time = dateFormat(member.date?.toLong()!! * 1000)
                holder.itemView.findViewById<TextView>(R.id.txtDate).text =
                    time
            } else {
                holder.itemView.findViewById<TextView>(R.id.txtDate).visibility = View.GONE
            }


            CustomPicasso.with(context).load(member?.photo)
                .placeholder(R.drawable.ic_default_pic)
                .into(holder.itemView.findViewById<CircleImageView>(R.id.IvPicture))
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setList(newList: List<Member?>) {
        items = newList.toMutableList()
        notifyDataSetChanged()
    }

    /**
     * With canLoadMore, a null footer entry is appended after the members. Passing false for
     * shouldNotifyDataSetChanged swaps the data without refreshing, which leaves the notify call
     * to the caller. A call that passes only the list resolves to the one-argument overload above,
     * not to this one.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setList(newList: List<Member?>, canLoadMore: Boolean = false, shouldNotifyDataSetChanged: Boolean = true) {
        items = newList.toMutableList()
        if (canLoadMore)
            items.add(null)
        if (shouldNotifyDataSetChanged)
            notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun removeNullableObject() {
        // Removes only the first null, which is the single footer that setList appends.
        items.remove(null)
        notifyDataSetChanged()
    }

    /**
     * Takes epoch milliseconds. The result is "today" or "yesterday" plus the time when the date is
     * the current one or the day before. Otherwise it is the full date and time.
     */
    fun dateFormat(serverTime: Long): String {
        val calendar = Calendar.getInstance()
        val today = calendar[Calendar.DAY_OF_YEAR]
        var formattedTime = SimpleDateFormat("dd/MM/yyyy hh:mm a").format(serverTime)
        val sdf = SimpleDateFormat("hh:mm a")
        val time = sdf.format(serverTime)
        val date = Date(serverTime)
        val messageCalendar = Calendar.getInstance()
        messageCalendar.time = date
        val messageDay = messageCalendar[Calendar.DAY_OF_YEAR]
        // This is computed before calendar is moved back one day below, so it compares against the
        // current year.
        val sameYear = messageCalendar[Calendar.YEAR] == calendar[Calendar.YEAR]
        // calendar then holds yesterday, which may lie in the previous year.
        calendar.add(Calendar.DAY_OF_YEAR, -1)
        val yesterday = calendar[Calendar.DAY_OF_YEAR]
        // Both branches also check the year because DAY_OF_YEAR values repeat every year. The
        // yesterday branch compares against the shifted calendar, so a message from the last day
        // of the previous year still reads as yesterday on the first day of the new year.
        if (messageDay == today && sameYear) {
            formattedTime = "${context.getString(R.string.today)} $time"
        } else if (messageDay == yesterday && messageCalendar[Calendar.YEAR] == calendar[Calendar.YEAR]) {
            formattedTime = "${context.getString(R.string.yesterday)} $time"

        }
        return formattedTime
    }
}
