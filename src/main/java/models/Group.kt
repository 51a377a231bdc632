/*
 * Gson model of a group with id, name, type and a selected flag, which toJSON writes back out.
 */
package models

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Group {
    @Expose
    @SerializedName("id")
    var id: String? = null

    @Expose
    @SerializedName("name")
    var name: String? = null

    @Expose
    @SerializedName("type")
    var type: String? = null

    /**
     * Defaults to false when the reply has no selected key.
     */
    @Expose
    @SerializedName("selected")
    var selected: Boolean = false

    fun toJSON() : String {
        return Gson().toJson(this)
    }
}
