/*
 * Lists social media links as rows, each showing the capitalized name and an icon chosen from that
 * name. A tap on a row opens its link through openWebPage. The item list and context are fixed at
 * construction. Binding sets the text through the holder, and the adapter then attaches the click
 * handler and the icon.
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

import models.SocialMedia

import net.obtavel.edustaff.R

import utils.openWebPage

class SocialMediaAdapter(private val items: ArrayList<SocialMedia>, private val context: Context) : RecyclerView.Adapter<SocialMediaAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_social_media, parent, false))

    override fun getItemCount(): Int = items.size

    /**
     * The click handler looks up the item by layoutPosition when the row is tapped, so it follows
     * the row's current place. Items with no link do nothing.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(items[position], context).also {
        holder.itemView.findViewById<SquareFrameLayout>(R.id.rootMenu).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val item = items[holder.layoutPosition]
                item.link?.let {
                    openWebPage(it, context)
                }
            }
        })
        // The first keyword found in the lowercased name wins. For example, "My Facebook Page"
        // gets the facebook icon, while "Google Plus" does not contain "googleplus" and falls back
        // to the website icon.
        when {
            items[position].name!!.toLowerCase().contains("facebook") -> holder.itemView.findViewById<ImageView>(R.id.ivIcon).setImageResource(R.drawable.facebook)
            items[position].name!!.toLowerCase().contains("twitter") -> holder.itemView.findViewById<ImageView>(R.id.ivIcon).setImageResource(R.drawable.twitter)
            items[position].name!!.toLowerCase().contains("youtube") -> holder.itemView.findViewById<ImageView>(R.id.ivIcon).setImageResource(R.drawable.youtube_logo)
            items[position].name!!.toLowerCase().contains("instagram") -> holder.itemView.findViewById<ImageView>(R.id.ivIcon).setImageResource(R.drawable.instagram)
            items[position].name!!.toLowerCase().contains("googleplus") -> holder.itemView.findViewById<ImageView>(R.id.ivIcon).setImageResource(R.drawable.google_plus)
            else -> holder.itemView.findViewById<ImageView>(R.id.ivIcon).setImageResource(R.drawable.website)
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * capitalize uppercases only the first character, so "twitter" shows as "Twitter", and a
         * null name leaves the text empty.
         */
        fun bind(item: SocialMedia, ctx: Context) = itemView.findViewById<TextView>(R.id.txtMenu).run {
            this.text = item.name?.capitalize()
        }
    }
}
