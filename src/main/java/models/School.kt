/*
 * Gson model of a school's name and its endpoint string.
 */
package models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class School {
    @Expose
    @SerializedName("name")
    var name: String? = null

    @Expose
    @SerializedName("endpoint")
    var endpoint: String? = null
}
