/*
 * Groups a subject's quizzes as a parent row for the expandable RecyclerView library, with the
 * quizzes as its children.
 */
package models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.bignerdranch.expandablerecyclerview.model.Parent

class SubjectQuizes : Parent<Quiz> {

    @Expose
    @SerializedName("id")
    var id: String? = null

    @Expose
    @SerializedName("isExpanded")
    var isExpanded: Boolean = false

    @Expose
    @SerializedName("name")
    var name: String? = null

    @Expose
    @SerializedName("quizes")
    var quizes: List<Quiz>? = null

    /**
     * The cast needs quizes to be non-null; a null list throws here instead of showing an empty
     * row.
     */
    override fun getChildList(): MutableList<Quiz> {
        return quizes as MutableList<Quiz>
    }

    override fun isInitiallyExpanded(): Boolean {
        return false
    }
}
