/*
 * Gson maps the "quiz" array onto SubjectQuizes entries, null if the key is absent.
 */
package connection.Responses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import models.SubjectQuizes

class ResponsesQuizes {
    @SerializedName("quiz")
    @Expose
    var quiz: List<SubjectQuizes>? = null

}
