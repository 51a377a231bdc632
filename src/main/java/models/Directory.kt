/*
 * Gson model of a person's record: names, email, photo, address, position, contract type and
 * birthday as strings, classes and subjects as lists of strings, and phones as typed numbers.
 * toJSON turns the whole object back into JSON text.
 */
package models

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Directory {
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
    @SerializedName("email")
    var email: String? = null

    @Expose
    @SerializedName("photo")
    var photo: String? = null

    @Expose
    @SerializedName("nssf")
    var nssf: String? = null

    @Expose
    @SerializedName("address")
    var address: String? = null

    @Expose
    @SerializedName("position")
    var position: String? = null

    @Expose
    @SerializedName("contracttype")
    var contracttype: String? = null

    @Expose
    @SerializedName("birthday")
    var birthday: String? = null

    @Expose
    @SerializedName("classes")
    var classes: List<String>? = null

    @Expose
    @SerializedName("subjects")
    var subjects: List<String>? = null

    @Expose
    @SerializedName("phones")
    var phones: List<Phone>? = null

    fun toJSON() : String {
        return Gson().toJson(this)
    }
}
