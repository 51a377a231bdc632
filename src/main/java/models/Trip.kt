/*
 * Holds a trip's date, status, progress and last known position, all as text, and converts it to
 * and from JSON with Gson.
 */
package models

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Trip {
    @Expose
    @SerializedName("id")
    var id: String? = null

    @Expose
    @SerializedName("lastUpdatedTime")
    var lastUpdatedTime: String? = null

    /**
     * Coordinates arrive as strings, so callers must parse them into numbers before use; null
     * means none was sent.
     */
    @Expose
    @SerializedName("latitude")
    var latitude: String? = null

    @Expose
    @SerializedName("longitude")
    var longitude: String? = null

    @Expose
    @SerializedName("tripDate")
    var tripDate: String? = null

    @Expose
    @SerializedName("tripProgress")
    var tripProgress: String? = null

    @Expose
    @SerializedName("tripStatus")
    var tripStatus: String? = null

    @Expose
    @SerializedName("tripStatusDescription")
    var tripStatusDescription: String? = null

    fun toJSON() : String{
        return Gson().toJson(this)
    }

    /**
     * Parses the receiver string into a new Trip and leaves this one unchanged; it is callable
     * only with a Trip in scope.
     */
    fun String.toTrip() : Trip{
        return Gson().fromJson(this, Trip::class.java)
    }
}
