/*
 * Pairs a group with one message and converts the pair to and from JSON, with each nested under
 * "group" and "message".
 */
package models

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class LastGroupMessage {
    @Expose
    @SerializedName("group")
    var group: Group? = null

    @Expose
    @SerializedName("message")
    var message: Message? = null

    fun toJSON() : String{
        return Gson().toJson(this)
    }

    /**
     * Returns a new object parsed from the receiver string; it is callable only where a
     * LastGroupMessage is the dispatch receiver.
     */
    fun String.toLastGroupMessage() : LastGroupMessage{
        return Gson().fromJson(this, LastGroupMessage::class.java)
    }
}
