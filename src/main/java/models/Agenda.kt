/*
 * Holds one date and its list of events, filled from the JSON keys "date" and "events".
 */
package models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Agenda {

    @Expose
    @SerializedName("date")
    var date: String? = null

    @Expose
    @SerializedName("events")
    var events: List<Event>? = null

}
