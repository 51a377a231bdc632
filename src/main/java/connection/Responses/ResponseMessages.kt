package connection.Responses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import models.Message

class ResponseMessages {
    @SerializedName("messages")
    @Expose
    var messages: List<Message>? = null

    /**
     * Kept as text ("true"/"false"), so callers convert it rather than read a Boolean.
     */
    @SerializedName("hasNext")
    @Expose
    var hasNext: String? = null

    @SerializedName("groupName")
    @Expose
    var groupName: String? = null

    @SerializedName("groupType")
    @Expose
    var groupType: String? = null

}
