/*
 * Feeds a chat screen's RecyclerView from one list of nullable messages, in which a null entry
 * stands for a load-more row. Each message is placed left or right by comparing its member id with
 * the signed-in user, who is read from stored data when the adapter is built. getItemViewType
 * picks the row kind and onCreateViewHolder inflates the matching layout. onBindViewHolder fills
 * the text, time, date header, attachment, selection state and long-press action. setList, addItem
 * and removeNullableObject replace or edit the list, and timestamps arrive in seconds and are
 * multiplied by 1000 before formatting.
 */
package adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import models.Message
import models.User
import net.obtavel.edustaff.MyApplication
import net.obtavel.edustaff.R
import net.obtavel.edustaff.WebViewActivity
import utils.decodeString
import utils.getData

/**
 * enableActionMenu gates long-press selection and is also the value the long-click handler
 * returns, so when it is false the press is not consumed.
 */
class ChatAdapter(private val context: Context, private var enableActionMenu: Boolean)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var TYPE_MESSAGE_LEFT = 0
    private val TYPE_MESSAGE_RIGHT = 1
    private val TYPE_LOAD_MORE = 2
    /**
     * A null entry marks the load-more row; only setList inserts one, at index 0.
     */
    private var list = mutableListOf<Message?>()
    private var onLongClickActionListener: ((Message) -> Unit)? = null
    private var user: User? = null

    init {
        // This runs once per adapter, so later changes to the stored user are not seen; the
        // non-null assertion and the String cast throw if appContext is null or the stored value
        // is not a String.
        val userPref = getData(MyApplication.appContext!!, "data_user") as String
        user = Gson().fromJson(userPref, User::class.java)
    }

    fun setOnLongClickActionListener(listener: (Message) -> Unit) {
        onLongClickActionListener = listener
    }

    /**
     * Any view type other than 0 or 1 gets the load-more layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_MESSAGE_LEFT) {
            ChatViewHolder(LayoutInflater.from(context).inflate(R.layout.row_message_left, parent, false))
        }else if(viewType == TYPE_MESSAGE_RIGHT) {
            ChatViewHolder(LayoutInflater.from(context).inflate(R.layout.row_message_right, parent, false))
        }else {
            LoadMoreViewHolder(LayoutInflater.from(context).inflate(R.layout.row_loadmore, parent, false))
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun getItemViewType(position: Int): Int {
        // A null entry fails the `is Message` check and becomes TYPE_LOAD_MORE.
        return if(list[position] is Message) {
            val message = list[position]
            if(message?.memberId == user?.id) {
                TYPE_MESSAGE_RIGHT
            } else {
                TYPE_MESSAGE_LEFT
            }
        }else {
            TYPE_LOAD_MORE
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ChatViewHolder) {
            // Only Message positions get a ChatViewHolder, so this cast matches getItemViewType.
            val item = list[position] as Message

            holder.view.findViewById<TextView>(R.id.txt_message).text = decodeString(item.text!!)
            // created is in seconds, so a value of "1700000000" becomes 1,700,000,000,000
            // milliseconds.
            holder.view.findViewById<TextView>(R.id.txt_time).text = getTimeFromMilliseconds(item.created!!.toLong() * 1000)
            holder.view.findViewById<TextView>(R.id.txt_date).text = dateFormat(item.created!!.toLong() * 1000)

            // The first message always shows its date header (also below the load-more row);
            // later rows show it only when the day differs from the previous message's day.
            if (position == 0) {
                holder.view.findViewById<TextView>(R.id.txt_date).visibility = View.VISIBLE
            } else {
                // When the load-more row sits at index 0, the message at position 1 finds null
                // here and takes the branch that shows the date.
                val prevMessage = list[position - 1]
                if (prevMessage is Message) {
                    val previousDate = convertFromMillisecondsToDate(prevMessage.created!!.toLong() * 1000)
                    val messageDate = convertFromMillisecondsToDate(item.created!!.toLong() * 1000)
                    if (inSameDay(previousDate, messageDate))
                        holder.view.findViewById<TextView>(R.id.txt_date).visibility = View.GONE
                    else
                        holder.view.findViewById<TextView>(R.id.txt_date).visibility = View.VISIBLE
                } else {
                    holder.view.findViewById<TextView>(R.id.txt_date).visibility = View.VISIBLE
                }
            }

            // This reflects the selected flag that the long-press handler below sets.
            holder.view.findViewById<RelativeLayout>(R.id.relativeRoot).isActivated = item.selected

            val attachment = item.attachment
            if(attachment.isNullOrEmpty()) {
                holder.view.findViewById<RelativeLayout>(R.id.relativeAttachment).visibility = View.GONE
            }else {
                holder.view.findViewById<RelativeLayout>(R.id.relativeAttachment).visibility = View.VISIBLE
            }

            // The link is read from holder.layoutPosition at click time rather than captured from
            // item, so it follows the row if positions shift after binding.
            holder.view.findViewById<RelativeLayout>(R.id.relativeAttachment).setOnClickListener {
                val link = list[holder.layoutPosition]?.attachment
                val intent = Intent(context, WebViewActivity::class.java)
                intent.putExtra("attachment_link", link)
                context.startActivity(intent)
            }

            holder.view.findViewById<RelativeLayout>(R.id.rel_chat).setOnLongClickListener {
                if (enableActionMenu){
                    val obj = list.find { it?.selected == true } // only one message may be selected at a time
                    // Selection starts only when no message is selected yet and the pressed
                    // message belongs to the current user. The listener gets that message, and a
                    // full refresh redraws its activated state. Nothing in this class clears
                    // selected.
                    if (obj == null && list[holder.layoutPosition]?.memberId == user?.id) {
                        list[holder.layoutPosition]?.selected = true
                        onLongClickActionListener?.invoke(list[holder.layoutPosition]!!)
                        notifyDataSetChanged()
                    }
                }
                enableActionMenu
            }

            // Only messages from other members get a name set here.
            if (user?.id != item.memberId) {
                holder.view.findViewById<TextView>(R.id.txt_name).text = item.memberName
            }

            // Each bind replays the fade-in on the whole row, and relativeRoot is made visible
            // once the animation ends.
            val anim = AnimationUtils.loadAnimation(context, R.anim.fade_in)
            anim.setAnimationListener(object : Animation.AnimationListener{
                override fun onAnimationStart(p0: Animation?) {
                }

                override fun onAnimationEnd(p0: Animation?) {
                    holder.view.findViewById<RelativeLayout>(R.id.relativeRoot).visibility = View.VISIBLE
                }

                override fun onAnimationRepeat(p0: Animation?) {
                }
            })
            holder.view.startAnimation(anim)
        }
    }

    /**
     * This returns a copy without the load-more row; remove deletes only the first null, which is
     * the only one setList adds.
     */
    fun getList(): List<Message?> {
        val tempList = list.toMutableList()
        tempList.remove(null)

        return tempList
    }

    /**
     * This throws when pos is the load-more row.
     */
    fun getItem(pos: Int): Message {
        return list[pos]!!
    }

    /**
     * The new message goes to position 0, ahead of any load-more row, which moves to index 1.
     */
    fun addItem(item: Message) {
        list.add(0, item)
        notifyItemInserted(0)
    }

    fun setActionMenu(enable: Boolean) {
        this.enableActionMenu = enable
    }

    fun setList(
        newList: List<Message?>,
        canLoadMore: Boolean = false,
        shouldNotifyDataSetChanged: Boolean = true
    ) {
        // The list is copied, so later changes to newList do not reach the adapter.
        list = newList.toMutableList()
        if (canLoadMore)
            list.add(0, null)
        if (shouldNotifyDataSetChanged)
            notifyDataSetChanged()
    }

    /**
     * This removes at most one null and then redraws every row.
     */
    fun removeNullableObject() {
        list.remove(null)
        notifyDataSetChanged()
    }

    class ChatViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    private class LoadMoreViewHolder(val view: View): RecyclerView.ViewHolder(view)

    // check if two dates are in the same day
    fun inSameDay(date1:Date, date2:Date): Boolean {

        /**
         * It uses the default time zone, and the year is compared too, so the last day of one year
         * and the first day of the next do not match even though their day-of-year values could.
         */
        val calendar = Calendar.getInstance()
        calendar.time = date1
        val year1 = calendar.get(Calendar.YEAR)
        val day1 = calendar.get(Calendar.DAY_OF_YEAR)

        calendar.time = date2
        val year2 = calendar.get(Calendar.YEAR)
        val day2 = calendar.get(Calendar.DAY_OF_YEAR)

        return year1 == year2 && day1 == day2
    }

    /**
     * serverTime is in milliseconds. The result is the "today" or "yesterday" string when the
     * message falls on the current day or the one before, in the default time zone, and otherwise
     * dd/MM/yyyy.
     */
    fun dateFormat(serverTime: Long): String {

        val current = System.currentTimeMillis()
        val currentDate = java.sql.Date(current)

        // set current date in a calendar
        val calendar = Calendar.getInstance()
        calendar.time = currentDate

        // get year and day of year
        val currentYear = calendar.get(Calendar.YEAR)
        val currentDayOfYear = calendar.get(Calendar.DAY_OF_YEAR)
        // The calendar then holds yesterday, which may lie in the previous year.
        calendar.add(Calendar.DAY_OF_YEAR, -1)


        // The default locale and time zone apply.
        var date = SimpleDateFormat("dd/MM/yyyy").format(Date(serverTime))

        val msgDate = java.sql.Date(serverTime)
        val calendar2 = Calendar.getInstance()
        calendar2.time = msgDate
        // get year and day of year
        val msgYear = calendar2.get(Calendar.YEAR)
        val msgDayOfYear = calendar2.get(Calendar.DAY_OF_YEAR)


        // A timestamp in the future matches neither branch and keeps the dd/MM/yyyy text.
        if (msgYear == currentYear && msgDayOfYear == currentDayOfYear)
            date = context.getString(R.string.today)
        else if (msgYear == calendar.get(Calendar.YEAR) && msgDayOfYear == calendar.get(Calendar.DAY_OF_YEAR))
            date = context.getString(R.string.yesterday)

        return date
    }

    @SuppressLint("SimpleDateFormat")
    fun getTimeFromMilliseconds(serverTime: Long): String {
        val date = Date()
        date.time = serverTime
        // hh gives a 12-hour clock and a adds the AM/PM marker, so 13:05 shows as 01:05 PM.
        return SimpleDateFormat("hh:mm a").format(date)
    }

    /**
     * The result holds the same instant as Date(serverTime).
     */
    fun convertFromMillisecondsToDate(serverTime: Long): Date {
        val date = Date()
        date.time = serverTime
        return date
    }
}
