/*
 * Holds one exam result for a student and converts it to and from JSON with Gson.
 */
package models

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Exam {

    @Expose
    @SerializedName("id")
    var id: String? = null

    @Expose
    @SerializedName("studentID")
    var studentId: String? = ""

    @Expose
    @SerializedName("grade")
    var grade: String? = ""

    @Expose
    @SerializedName("totalGrade")
    var totalGrade: String? = ""

    @Expose
    @SerializedName("classAverage")
    var classAverage: String? = ""

    @Expose
    @SerializedName("subject")
    var subject: String? = ""

    /**
     * The pass state is text, not a Boolean; it starts as "false" and keeps that value when the
     * JSON has no hasPassed key.
     */
    @Expose
    @SerializedName("hasPassed")
    var hasPassed: String? = "false"

    /**
     * This is the only non-nullable field here; a missing designType key leaves "normal".
     */
    @Expose
    @SerializedName("designType")
    var designType: String = "normal"

    fun toJSON() : String{
        return Gson().toJson(this)
    }

    /**
     * Parses the receiver string into a new Exam; as a member extension, it needs an Exam in scope
     * to be called.
     */
    fun String.toExam() : Exam{
        return Gson().fromJson(this, Exam::class.java)
    }
}
