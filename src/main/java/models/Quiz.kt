package models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Read from Java through getSubject, getGrade, getTotalGrade and getHasPassed. As in Exam, the
 * defaults apply when a key is absent, because Gson builds Quiz through its no-arg constructor.
 */
class Quiz {
    @Expose
    @SerializedName("subject")
    var subject: String? = ""

    @Expose
    @SerializedName("grade")
    var grade: String? = ""

    @Expose
    @SerializedName("totalGrade")
    var totalGrade: String? = ""

    /**
     * Kept as a string defaulting to "false", not as a Boolean.
     */
    @Expose
    @SerializedName("hasPassed")
    var hasPassed: String? = "false"
}
