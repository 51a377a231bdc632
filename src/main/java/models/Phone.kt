/*
 * Gson model of one phone number together with its type label.
 */
package models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Phone {
    @Expose
    @SerializedName("type")
    var type: String? = null

    @Expose
    @SerializedName("number")
    var number: String? = null
}
