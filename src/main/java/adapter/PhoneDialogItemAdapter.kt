/*
 * Lists Phone entries in a dialog, each row showing the type above the number. All row clicks go
 * through the adapter's single onClick. onBindViewHolder registers the adapter as the root
 * layout's listener and stores the holder in that layout's tag. onClick reads the tag back and
 * reports the holder and its current adapter position to the listener set with
 * setOnItemClickListener.
 */
package adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import models.Phone

import net.obtavel.edustaff.R

class PhoneDialogItemAdapter(
    private val context: Context, private val mArrayList: ArrayList<Phone>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    private var onItemClickListener: OnItemClickListener? = null

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var topTxtview: TextView
        var bottomTxtview: TextView
        var rootlinear: LinearLayout

        init {
            topTxtview = itemView.findViewById(R.id.topTxtview)
            bottomTxtview = itemView.findViewById(R.id.bottomTxtview)
            rootlinear = itemView.findViewById(R.id.rootlinear)
        }

    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.row_item_dialog, parent, false)

        return PhoneDialogItemAdapter.ItemViewHolder(view)
    }

    override fun onBindViewHolder(
        viewHolder: RecyclerView.ViewHolder,
        position: Int
    ) {
        val holder = viewHolder as ItemViewHolder
        holder.topTxtview.text = mArrayList[position].type
        holder.bottomTxtview.text = mArrayList[position].number
        holder.rootlinear.setOnClickListener(this)
        // The tag is rewritten on every bind, so a recycled root layout always points at the
        // holder that is showing it now.
        holder.rootlinear.tag = holder

        holder.bottomTxtview.visibility = View.VISIBLE

    }

    override fun getItemCount(): Int {
        return mArrayList.size
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.rootlinear -> {
                val holder = v.tag as ItemViewHolder
                // Clicks that happen before a listener is registered are dropped.
                if (onItemClickListener != null) {
                    // adapterPosition gives the row's current place in the adapter rather than the
                    // position it was bound at. It can be RecyclerView.NO_POSITION, which is -1,
                    // when the holder no longer maps to an item.
                    onItemClickListener!!.onRowClick(holder, holder.adapterPosition)
                }
            }
        }
    }

    fun setOnItemClickListener(
        _onItemClickListener: OnItemClickListener
    ) {
        onItemClickListener = _onItemClickListener
    }

    interface OnItemClickListener {
        fun onRowClick(
            v: ItemViewHolder,
            position: Int
        )
    }
}
