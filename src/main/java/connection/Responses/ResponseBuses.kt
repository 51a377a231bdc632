/*
 * Gson target whose buses list stays null when the reply has no "buses" key.
 */
package connection.Responses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import models.Bus

class ResponseBuses {
    @SerializedName("buses")
    @Expose
    var buses: List<Bus>? = null

}
