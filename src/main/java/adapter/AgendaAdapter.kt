/*
 * Feeds a RecyclerView with agenda events, where a null entry in the list stands for a load-more
 * footer row. setList replaces the backing list and may append that null, getItemViewType turns it
 * into the footer view type, and onCreateViewHolder inflates the matching layout. onBindViewHolder
 * fills only event rows: it reformats the date, writes the class and subject names, and picks one
 * color from the lowercased event type for text and background. removeNullableObject drops the
 * footer again, and row taps go to the listener given to setOnActionListener.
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
import java.text.SimpleDateFormat
import java.util.Locale
import models.Event
import net.obtavel.edustaff.R
import utils.changeBackgroundColor
import utils.changeTextColor

class AgendaAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Null entries are footer markers, not missing events; every position-based method reads this
     * list, so a footer must stay at the end for positions to line up with events.
     */
    private var items: MutableList<Event?> = arrayListOf()
    private var onMenuActionListener: ((Event) -> Unit)? = null
    private val TYPE_LOAD_MORE = 1
    private var TYPE_DEFAULT = 0

    fun setOnActionListener(listener: (Event) -> Unit) {
        this.onMenuActionListener = listener
    }

    /**
     * Example: three events followed by the appended null give TYPE_DEFAULT at positions 0 to 2
     * and TYPE_LOAD_MORE only at position 3.
     */
    override fun getItemViewType(position: Int) = if (items[position] == null) TYPE_LOAD_MORE else TYPE_DEFAULT

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == TYPE_DEFAULT) {
            val v1 = LayoutInflater.from(context).inflate(R.layout.row_agenda, parent, false)
            holder = DefaultViewHolder(v1)
        } else {
            val v1 = LayoutInflater.from(context).inflate(R.layout.row_loadmore, parent, false)
            holder = LoadMoreViewHolder(v1)
        }
        return holder
    }

    override fun getItemCount(): Int = items.size

    /**
     * Footer holders get no binding; the row_loadmore layout is shown just as it was inflated.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is DefaultViewHolder) {

            //Date
            val date = SimpleDateFormat("yyyy-MM-dd").parse(items[position]?.date)
            // The stored date must be in yyyy-MM-dd form; it is parsed and shown as day plus short
            // month name, so the fifth day of March becomes "5 Mar" in an English locale.
            val dateString = SimpleDateFormat("d MMM").format(date)
            holder.itemView.findViewById<TextView>(R.id.txtAgendaDate).text = dateString

            //Class Name
            holder.itemView.findViewById<TextView>(R.id.txtAgendaClass).text = items[position]?.classe?.name

            //Subject Name
            holder.itemView.findViewById<TextView>(R.id.txtSubject).text = items[position]?.subject?.name

            // The listener reads the item at layoutPosition when tapped rather than the position
            // bound here, so it follows the row if the list shifts after binding; a null entry at
            // that position triggers nothing.
            holder.itemView.findViewById<LinearLayout>(R.id.rootAgenda).setOnClickListener {
                val event = items[holder.layoutPosition]
                if (event != null)
                    (onMenuActionListener)?.invoke(event)
            }

            // Grey stays when the type is null or matches none of the cases below. The type label
            // is set for the six known types and left empty for any other.
            var agendaColor = R.color.grey

            // Matching ignores case, so "Exams" and "EXAMS" both reach the exams branch, while the
            // singular "exam" falls to else and stays grey.
            when (items[position]?.type?.lowercase(Locale.getDefault())) {
                "homework" -> {
                    agendaColor = R.color.colorAgendaHomework
                    holder.itemView.findViewById<TextView>(R.id.txtAgendaType).text = context.getString(R.string.homework)
                }
                "exams" -> {
                    agendaColor = R.color.colorAgendaExam
                    holder.itemView.findViewById<TextView>(R.id.txtAgendaType).text = context.getString(R.string.exam)
                }
                "project" -> {
                    agendaColor = R.color.colorAgendaProject
                    holder.itemView.findViewById<TextView>(R.id.txtAgendaType).text = context.getString(R.string.project)
                }
                "quiz" -> {
                    agendaColor = R.color.colorAgendaQuiz
                    holder.itemView.findViewById<TextView>(R.id.txtAgendaType).text = context.getString(R.string.quiz)
                }
                "presentation" -> {
                    agendaColor = R.color.colorAgendaPresentation
                    holder.itemView.findViewById<TextView>(R.id.txtAgendaType).text = context.getString(R.string.presentation)
                }
                "communication" -> {
                    agendaColor = R.color.colorAgendaCommunication
                    holder.itemView.findViewById<TextView>(R.id.txtAgendaType).text = context.getString(R.string.communication)
                }
                else -> holder.itemView.findViewById<TextView>(R.id.txtAgendaType).text = ""
            }

            //Change the text color depending on the event type
            holder.itemView.findViewById<TextView>(R.id.txtAgendaClass).changeTextColor(agendaColor)
            // Class name, type label and separator all take the same color, so the whole row reads
            // as one event type.
            holder.itemView.findViewById<TextView>(R.id.txtAgendaType).changeTextColor(agendaColor)

            //Change the Separator color
            holder.itemView.findViewById<TextView>(R.id.txtAgendaSeparator).changeTextColor(agendaColor)

            //Change the background color depending on the event type
            holder.itemView.findViewById<LinearLayout>(R.id.linearLayoutAgenda).changeBackgroundColor(agendaColor)
        }
    }

    /**
     * Holds no fields; every bind looks its views up again by id.
     */
    inner class DefaultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    class LoadMoreViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    /**
     * Copies the caller's list, so later changes to it do not reach the adapter; this version
     * never appends a footer.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setList(newList: java.util.ArrayList<Event>) {
        this.items = newList.toMutableList()
        notifyDataSetChanged()
    }

    /**
     * When canLoadMore is true the copy gets a trailing null, which becomes the footer row. With
     * shouldNotifyDataSetChanged false the list is swapped without a redraw, so the caller has to
     * notify. Any null already inside newList also renders as a footer.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setList(newList: List<Event?>, canLoadMore: Boolean = false, shouldNotifyDataSetChanged: Boolean = true) {
        this.items = newList.toMutableList()
        if (canLoadMore)
            this.items.add(null)

        if (shouldNotifyDataSetChanged)
            notifyDataSetChanged()
    }

    /**
     * remove(null) deletes only the first null, so a list holding one footer ends with events
     * only; the new list replaces the old one before the full refresh.
     */
    fun removeNullableObject() {
        this.items = this.items.toMutableList().apply { remove(null) }
        notifyDataSetChanged()
    }
}
