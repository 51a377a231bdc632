/*
 * Describes a bus, its driver and its current trip, and converts between a Bus and JSON with Gson,
 * with the Trip nested under "trip".
 */
package models

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Bus {
    @Expose
    @SerializedName("busName")
    var busName: String? = null

    @Expose
    @SerializedName("busNumber")
    var busNumber: String? = null

    @Expose
    @SerializedName("driverFirstName")
    var driverFirstName: String? = null

    @Expose
    @SerializedName("driverId")
    var driverId: String? = null

    @Expose
    @SerializedName("driverLastName")
    var driverLastName: String? = null

    @Expose
    @SerializedName("driverTripType")
    var driverTripType: String? = null

    @Expose
    @SerializedName("id")
    var id: String? = null

    @Expose
    @SerializedName("schoolBranchID")
    var schoolBranchId: String? = null

    @Expose
    @SerializedName("trip")
    var trip: Trip? = null

    /**
     * When the JSON has no driverPhoneNumber key, this keeps the empty-string default, because
     * Gson builds the object through its no-argument constructor.
     */
    @Expose
    @SerializedName("driverPhoneNumber")
    var driverPhoneNumber: String? = ""

    fun toJSON() : String {
        return Gson().toJson(this)
    }

    /**
     * As a member extension, this can be called only with a Bus in scope; it parses the receiver
     * string into a new Bus and leaves the current one unchanged.
     */
    fun String.toBus() : Bus {
        return Gson().fromJson(this, Bus::class.java)
    }
}
