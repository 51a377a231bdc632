/*
 * Gson fills this holder from a response's "bus" object, leaving null if missing.
 */
package connection.Responses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import models.Bus

class ResponseBus {
    @SerializedName("bus")
    @Expose
    var bus: Bus? = null
}
