/*
 * Gson model of a student carrying only an id and first and last name; each field is null when its
 * key is absent.
 */
package models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Student {
    @Expose
    @SerializedName("id")
    var id: String? = null

    @Expose
    @SerializedName("firstName")
    var firstName: String? = null

    @Expose
    @SerializedName("lastName")
    var lastName: String? = null
}
