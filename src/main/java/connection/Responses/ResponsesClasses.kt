/*
 * The "class" JSON key, a Kotlin keyword, is bound to the field named classe.
 */
package connection.Responses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import models.Classe

class ResponsesClasses {
    @SerializedName("class")
    @Expose
    var classe: List<Classe>? = null

}
