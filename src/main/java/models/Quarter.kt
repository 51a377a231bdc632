/*
 * Represents one quarter of a student's results with ranks and averages. It also acts as a parent
 * row for the expandable RecyclerView library, with its exams as the children. Gson fills the
 * fields from JSON, and the adapter then reads the exams through getChildList.
 */
package models

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.bignerdranch.expandablerecyclerview.model.Parent

class Quarter: Parent<Exam> {
    @Expose
    @SerializedName("classRank")
    var classRank: String? = null

    @Expose
    @SerializedName("date")
    var date: String? = null

    @Expose
    @SerializedName("exams")
    var exams: ArrayList<Exam>? = null

    @Expose
    @SerializedName("hasPassed")
    var hasPassed: String? = null

    @Expose
    @SerializedName("id")
    var id: String? = null

    /**
     * This flag is stored and written to JSON, but isInitiallyExpanded does not read it, so every
     * quarter starts collapsed.
     */
    @Expose
    @SerializedName("isExpanded")
    var isExpanded: Boolean = false

    @Expose
    @SerializedName("name")
    var name: String? = null

    @Expose
    @SerializedName("sectionRank")
    var sectionRank: String? = null

    @Expose
    @SerializedName("studentAverage")
    var studentAverage: String? = null

    @Expose
    @SerializedName("studentAverageTotalGrade")
    var studentAverageTotalGrade: String? = null

    @Expose
    @SerializedName("studentID")
    var studentId: String? = null

    fun toJSON() : String{
        return Gson().toJson(this)
    }

    /**
     * Parses the receiver into a new Quarter and leaves this one unchanged; as a member extension,
     * it needs a Quarter in scope.
     */
    fun String.toQuarter() : Quarter{
        return Gson().fromJson(this, Quarter::class.java)
    }

    /**
     * Hands back the same exams list, not a copy; exams must be set first, since a null value
     * makes the cast throw.
     */
    override fun getChildList(): MutableList<Exam> {
        return exams as MutableList<Exam>
    }

    override fun isInitiallyExpanded(): Boolean {
        return false
    }
}
