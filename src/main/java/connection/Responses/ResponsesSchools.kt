/*
 * Gson maps the "schools" array onto School objects, null if the key is absent.
 */
package connection.Responses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import models.School

class ResponsesSchools {
    @SerializedName("schools")
    @Expose
    var schools: List<School>? = null

}
