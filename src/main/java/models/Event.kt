/*
 * Gson model of one agenda entry: its date, class and subject objects, type, details and
 * attachment, with toJSON giving the object back as JSON text.
 */
package models

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Event {
    /**
     * The date is kept as the server's string; nothing here parses it.
     */
    @Expose
    @SerializedName("date")
    var date: String? = null

    /**
     * Maps the JSON key "class" to classe, as ResponsesClasses does.
     */
    @Expose
    @SerializedName("class")
    var classe: Classe? = null

    @Expose
    @SerializedName("subject")
    var subject: Subject? = null

    @Expose
    @SerializedName("type")
    var type: String? = null

    @Expose
    @SerializedName("details")
    var details: String? = null

    @Expose
    @SerializedName("attachment")
    var attachment: String? = null

    fun toJSON() : String {
        return Gson().toJson(this)
    }
}
