/*
 * Gson model of a group member: id, names, photo, type, date and read state, all as strings.
 */
package models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Member {
    @Expose
    @SerializedName("id")
    var id: String? = null

    @Expose
    @SerializedName("firstName")
    var firstName: String? = null

    @Expose
    @SerializedName("lastName")
    var lastName: String? = null

    @Expose
    @SerializedName("photo")
    var photo: String? = null

    @Expose
    @SerializedName("type")
    var type: String? = null

    @Expose
    @SerializedName("date")
    var date: String? = null

    /**
     * The read state is a string, so callers compare text rather than test a Boolean.
     */
    @Expose
    @SerializedName("isRead")
    var isRead: String? = null
}
