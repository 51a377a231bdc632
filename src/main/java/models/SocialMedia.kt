/*
 * Gson model of one social media entry: a name and a link.
 */
package models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SocialMedia {
    @Expose
    @SerializedName("name")
    var name: String? = null

    @Expose
    @SerializedName("link")
    var link: String? = null
}
