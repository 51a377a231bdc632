/*
 * Gson model of a subject as an id with a name.
 */
package models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Subject {
    @Expose
    @SerializedName("id")
    var id: String? = null

    @Expose
    @SerializedName("name")
    var name: String? = null
}
