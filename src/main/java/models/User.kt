/*
 * Gson model of the user: id, names, type, a token string and a list of school branches, which
 * toJSON turns back into JSON text.
 */
package models

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class User {
    @Expose
    @SerializedName("id")
    var id: String? = null

    @Expose
    @SerializedName("firstName")
    var firstName: String? = null

    @Expose
    @SerializedName("lastName")
    var lastName: String? = null

    @Expose
    @SerializedName("type")
    var type: String? = null

    @Expose
    @SerializedName("token")
    var token: String? = null

    /**
     * Each branch is an id and name pair; the list is null when the key is absent.
     */
    @Expose
    @SerializedName("schoolBranches")
    var schoolBranches: List<SchoolBranch>? = null

    fun toJSON() : String {
        return Gson().toJson(this)
    }
}
