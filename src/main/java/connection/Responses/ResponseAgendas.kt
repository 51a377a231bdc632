/*
 * Gson maps the "agendas" JSON array onto Agenda objects, leaving null if absent.
 */
package connection.Responses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import models.Agenda

class ResponseAgendas {
    @SerializedName("agendas")
    @Expose
    var agendas: List<Agenda>? = null

}
