/*
 * Shows a fixed list of menu tiles, given at construction, each with a title, an icon and a
 * notification dot. A click on a tile passes its position to the listener set by
 * setOnActionListener.
 */
package adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import custom.SquareFrameLayout
import models.Menu
import net.obtavel.edustaff.R

class MenuAdapter(private val items: ArrayList<Menu>, private val context: Context) :
    RecyclerView.Adapter<MenuAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.row_main_menu, parent, false)
        )
    }

    private var onMenuActionListener: ((position: Int) -> Unit)? = null

    fun setOnActionListener(listener: (position: Int) -> Unit) {
        this.onMenuActionListener = listener
    }

    override fun getItemCount(): Int = items.size

    /**
     * The click handler is attached again on each bind and reads layoutPosition when the click
     * happens. Clicks do nothing until a listener is set.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position], context)
        holder.itemView.findViewById<SquareFrameLayout>(R.id.rootMenu).setOnClickListener {
            onMenuActionListener?.invoke(holder.layoutPosition)
        }
        // Both branches set the visibility because a recycled tile would otherwise keep the
        // previous tile's dot.
        if (items[position].hasNotification){
            holder.itemView.findViewById<ImageView>(R.id.ivHasNotification).visibility=View.VISIBLE
        }else{
            holder.itemView.findViewById<ImageView>(R.id.ivHasNotification).visibility=View.GONE
        }

    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: Menu, ctx: Context) {

            itemView.findViewById<TextView>(R.id.txtMenu).text = item.title
            // icon is used as a drawable resource id.
            itemView.findViewById<ImageView>(R.id.ivIcon).setImageResource(item.icon)
        }

    }

}
