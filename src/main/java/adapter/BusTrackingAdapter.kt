package adapter

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import java.util.Date
import kotlinx.android.synthetic.main.row_bus.view.*
import models.Bus
import net.obtavel.edustaff.R

class BusTrackingAdapter(private val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {
    private var items = mutableListOf<Bus?>()
    /**
     * items is the displayed list. itemsFiltered holds the last filter result. initialItems is the
     * source every filter pass reads from.
     */
    private var itemsFiltered = mutableListOf<Bus?>()
    private var initialItems = mutableListOf<Bus?>()
    private var onLayoutActionListener: ((Bus) -> Unit)? = null
    private var onCallListener: ((Bus) -> Unit)? = null
    private var TYPE_DEFAULT = 0
    private val TYPE_LOAD_MORE = 1

    fun setOnActionListener(listener: (Bus) -> Unit) {
        this.onLayoutActionListener = listener
    }

    fun setOnCallListener(listener: (Bus) -> Unit) {
        this.onCallListener = listener
    }

    /**** Determine the view type based on the position value  */
    override fun getItemViewType(position: Int): Int {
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
                LayoutInflater.from(context).inflate(R.layout.row_bus, parent, false)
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
            val model: Bus? = items.get(position)

            holder.itemView.apply {
                txtBusName.text = model?.busName
                txtBusNumber.text = model?.busNumber

                rootRowBus.setOnClickListener {
                    items[holder.layoutPosition]?.takeIf { it.trip?.id != null }?.let { item -> onLayoutActionListener?.invoke(item) }
                }
                linearCall.setOnClickListener {
                    items[holder.layoutPosition]?.let { item -> onCallListener?.invoke(item) }
                }

                // A bus with no trip id, or whose trip status is "5", shows the not-available text
                // instead of the trip button.
                if (model?.trip?.id == null || model.trip?.tripStatus == "5") {
                    btnTripAvailable.visibility = View.GONE
                    txtTripNotAvailable.visibility = View.VISIBLE
                } else {
                    btnTripAvailable.visibility = View.VISIBLE
                    txtTripNotAvailable.visibility = View.GONE
                }

                // A missing lastUpdatedTime or tripProgress throws at its !! and is caught here.
                // The remaining steps of this block are then skipped for that row, which keeps
                // these cleared values instead of a previous bus's.
                txtLastTimeUpdated.text = ""
                seekbarProgress.setProgress(0f)
                imgEnd.setImageResource(R.drawable.ic_school)
                try {
                    val date = Date()
                    // lastUpdatedTime is taken as seconds and scaled to milliseconds, so a value
                    // of 90 becomes 90000.
                    date.time = (model?.trip?.lastUpdatedTime?.toLong()!! * 1000)
                    // This is measured against the current time with seconds as the smallest unit,
                    // giving text such as "5 minutes ago".
                    val ago: CharSequence = DateUtils.getRelativeTimeSpanString(
                        date.time,
                        System.currentTimeMillis(),
                        DateUtils.SECOND_IN_MILLIS
                    )
                    txtLastTimeUpdated.text = ago.toString()

                    // The escaped dollar keeps ${PROGRESS} literal, so the seekbar substitutes its
                    // own progress value rather than Kotlin doing so.
                    seekbarProgress.setIndicatorTextFormat("\${PROGRESS} %")
                    seekbarProgress.setProgress(model?.trip?.tripProgress?.toFloat()!!)

                    // Trip types other than "morning" and "evening" keep the default imgEnd.
                    if (model?.driverTripType == "morning") {
                        imgEnd.setImageResource(R.drawable.ic_school)
                    } else if (model?.driverTripType == "evening") {
                        imgEnd.setImageResource(R.drawable.ic_home)
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            }
        }
    }

    /**
     * Set the data of the adapter to be used customly to diaply on our views
     *
     * @param newList data list
     */
    fun setList(newList: List<Bus>) {
        items = newList.toMutableList()
        // initialItems refers to the same list object as items, not a copy. Later changes to items
        // also reach the filter source.
        initialItems = items
        notifyDataSetChanged()
    }

    /**
     * used for searching and filtering functionalities.
     * result of the list will be published on the view
     *
     * @return anonymous filter
     */
    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                // An empty query restores the full source list.
                itemsFiltered = if (charSequence!!.isEmpty()) {
                    initialItems
                } else {
                    val filteredList: MutableList<Bus?> = ArrayList()
                    for (item in initialItems) {
                        // busName and the query are both lowercased, while busNumber is matched
                        // as stored. A null entry never matches.
                        if (item?.busName?.toLowerCase()?.contains(charSequence.toString().toLowerCase()) == true ||
                            item?.busNumber?.contains(charSequence) == true
                        ) {
                            filteredList.add(item)
                        }
                    }
                    filteredList
                }
                val filterResults = FilterResults()
                filterResults.values = itemsFiltered
                return filterResults
            }

            override fun publishResults(
                charSequence: CharSequence,
                filterResults: FilterResults
            ) {
                // The filtered list replaces the displayed list until the next setList or
                // removeNullableObject.
                items = filterResults.values as MutableList<Bus?>
                notifyDataSetChanged()
            }
        }
    }

    fun setList(
        newList: List<Bus>,
        canLoadMore: Boolean = false,
        shouldNotifyDataSetChanged: Boolean = true
    ) {
        items = newList.toMutableList()
        initialItems = items
        if (canLoadMore) {
            // Because initialItems shares this list, the load-more null also appears in the filter
            // source.
            items.add(null)
        }
        if (shouldNotifyDataSetChanged) {
            notifyDataSetChanged()
        }
    }

    fun removeNullableObject() {
        items.remove(null)
        // The filter source keeps every bus, also while a search is shown.
        initialItems.remove(null)
        notifyDataSetChanged()
    }

    /****
     * The ViewHolder class used to instantiate views from item view
     */

    /**TYPE_DEFAULT */
    inner class DefaultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**TYPE_LOAD_MORE */
    class LoadMoreViewHolder internal constructor(view: View) : RecyclerView.ViewHolder(view) {
        val view: View

        init {
            this.view = view
        }
    }
}
