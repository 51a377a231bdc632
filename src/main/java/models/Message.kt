package models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Message {
    @Expose
    @SerializedName("id")
    var id: String? = null

    @Expose
    @SerializedName("text")
    var text: String? = null

    @Expose
    @SerializedName("created")
    var created: String? = null

    @Expose
    @SerializedName("memberId")
    var memberId: String? = null

    @Expose
    @SerializedName("memberName")
    var memberName: String? = null

    @Expose
    @SerializedName("memberPhoto")
    var memberPhoto: String? = null

    @Expose
    @SerializedName("attachment")
    var attachment: String? = null

    /**
     * The read flag is written as read and read as isRead; both names share this one field, so
     * marking a message read also clears its unread marker.
     */
    @Expose
    @SerializedName("isRead")
    var read: String? = null

    val isRead: String?
        get() = read

    @Expose
    @SerializedName("selected")
    var selected: Boolean = false
}
