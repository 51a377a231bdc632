/*
 * Gson reads a "subjects" array into Subject objects, leaving null when the key is missing.
 */
package connection.Responses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import models.Subject

class ResponseSubjects {
    @SerializedName("subjects")
    @Expose
    var subjects: List<Subject>? = null

}
