/*
 * Feeds a RecyclerView of members and shows a section header above the first member of each run of
 * equal type; null entries become load-more rows. The current user is parsed once, at
 * construction, from stored JSON under "data_user" so that their own row can read "you". Lists are
 * swapped in through setList, which may append the null marker, and removeNullableObject drops the
 * marker again. Headers come from comparing each row with the previous one, so the caller's
 * ordering decides where they appear.
 */
package adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import custom.CustomPicasso
import de.hdodenhof.circleimageview.CircleImageView
import models.Member
import models.User
import net.obtavel.edustaff.MyApplication
import net.obtavel.edustaff.R
import utils.getData

class MemberAdapter(
    private val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var items: MutableList<Member?> = mutableListOf()

    private val TYPE_LOAD_MORE = 1
    private var TYPE_DEFAULT = 0

    /**
     * Set once in init. A member whose id equals this user's id is shown with the R.string.you
     * label.
     */
    private var user: User?

    override fun getItemViewType(position: Int): Int {
        return if (items[position] == null)
            TYPE_LOAD_MORE
        else
            TYPE_DEFAULT
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return if (viewType == TYPE_DEFAULT) {
            DefaultViewHolder(
                LayoutInflater.from(context).inflate(R.layout.row_member, parent, false)
            )
        } else {
            LoadMoreViewHolder(
                LayoutInflater.from(context).inflate(R.layout.row_loadmore, parent, false)
            )
        }

    }

    override fun getItemCount(): Int = items.size

    init {


        // appContext!! throws if the application context has not been set when the adapter is
        // created.
        user = Gson().fromJson<User>(
            MyApplication.appContext!!.getData("data_user"),
            User::class.java
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is DefaultViewHolder) {
            val item = items[position]
            // A header appears at position 0 and wherever the type differs from the previous
            // entry's. For types student, student, teacher, rows 0 and 2 get headers. The
            // comparison is case-sensitive, so "Student" followed by "student" gives two headers
            // that both read students.
            if (position == 0) {
                holder.itemView.findViewById<LinearLayout>(R.id.linearMemberType).visibility = View.VISIBLE
            } else {
                val previousItem = items[position - 1]
                if (previousItem?.type != item?.type) {
                    holder.itemView.findViewById<LinearLayout>(R.id.linearMemberType).visibility = View.VISIBLE
                } else{
                    holder.itemView.findViewById<LinearLayout>(R.id.linearMemberType).visibility = View.GONE
                }
            }
            // The match ignores case. Any other type, null included, is labelled staff.
            if (item?.type?.toLowerCase()  == "student"){
                holder.itemView.findViewById<TextView>(R.id.txtMemberType).text = context.getString(R.string.students)
            }else{
                holder.itemView.findViewById<TextView>(R.id.txtMemberType).text = context.getString(R.string.staff)
            }
            // If both ids are null, this test is also true and the row reads "you".
            if (item?.id == user?.id){
                holder.itemView.findViewById<TextView>(R.id.txtName).text = context.getString(R.string.you)
            }else{
                holder.itemView.findViewById<TextView>(R.id.txtName).text = item?.firstName + " " + item?.lastName
            }
            // The date view in this row layout is always hidden for members.
            holder.itemView.findViewById<TextView>(R.id.txtDate).visibility = View.GONE
            // The placeholder drawable shows until the photo loads.
            CustomPicasso
                .with(context)
                .load(item?.photo)
                .placeholder(R.drawable.ic_default_pic)
                .into(holder.itemView.findViewById<CircleImageView>(R.id.IvPicture))
        }
    }

    inner class DefaultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    class LoadMoreViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    fun setList(newList: List<Member>) {
        this.items = newList.toMutableList()
        notifyDataSetChanged()
    }

    /**
     * canLoadMore appends a null that is drawn as a load-more row. A call with only a list
     * resolves to the one-argument overload above.
     */
    fun setList(
        newList: List<Member>,
        canLoadMore: Boolean = false,
        shouldNotifyDataSetChanged: Boolean = true
    ) {
        this.items = newList.toMutableList()
        if (canLoadMore)
            this.items.add(null)

        if (shouldNotifyDataSetChanged) notifyDataSetChanged()
    }

    /**
     * remove(null) drops only the first null entry before the list is swapped in and redrawn.
     */
    fun removeNullableObject() {
        val mutableItems = items.toMutableList()
        mutableItems.remove(null)
        items = mutableItems.toMutableList()
        notifyDataSetChanged()
    }

}
