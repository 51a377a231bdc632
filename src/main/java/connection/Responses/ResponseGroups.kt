/*
 * Gson target whose groups list stays null when the reply has no "groups" key.
 */
package connection.Responses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import models.Group

class ResponseGroups {
    @SerializedName("groups")
    @Expose
    var groups: List<Group>? = null

}
