/*
 * Gson target whose members list stays null when the reply has no "members" key.
 */
package connection.Responses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import models.Member

class ResponseMembers {
    @SerializedName("members")
    @Expose
    var members: List<Member>? = null

}
