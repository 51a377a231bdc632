package connection.Responses

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Envelope of every server reply. A fresh instance (used for failed HTTP replies) has status 0
 * and an empty message, so it reads as an unhandled error rather than a success.
 */
class ResponseServer<T> {
    @SerializedName("statusCode")
    @Expose
    var statusCode: Int = 0

    @SerializedName("message")
    @Expose
    var message: String? = ""

    @SerializedName("data")
    @Expose
    var data: T? = null

    fun toJSON() : String {
        return Gson().toJson(this)
    }
}
