/*
 * Exam responses arrive under the "quarter" key, which Gson maps to a Quarter list.
 */
package connection.Responses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import models.Quarter

class ResponseExams {

    @SerializedName("quarter")
    @Expose
    var quarter: List<Quarter>? = null

}
