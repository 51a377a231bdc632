/*
 * Gson maps the "lastGroupMessages" array onto LastGroupMessage entries, null if the key is
 * absent.
 */
package connection.Responses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import models.LastGroupMessage

class ResponseListOfChat {
    @SerializedName("lastGroupMessages")
    @Expose
    var lastGroupMessages: List<LastGroupMessage>? = null

}
