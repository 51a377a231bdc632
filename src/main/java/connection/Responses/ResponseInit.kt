/*
 * Gson fills one startup payload carrying classes, subjects, the user and social media links, and
 * each field stays null when its key is missing.
 */
package connection.Responses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import models.Classe
import models.SocialMedia
import models.Subject
import models.User

class ResponseInit {

    @SerializedName("classes")
    @Expose
    var classes: List<Classe>? = null
    @SerializedName("subjects")
    @Expose
    var subjects: List<Subject>? = null
    @SerializedName("user")
    @Expose
    var user: User? = null
    @SerializedName("socialMedia")
    @Expose
    var socialMedia: List<SocialMedia>? = null
    /**
     * Kept as the raw JSON string rather than a Boolean.
     */
    @SerializedName("hasNewMessages")
    @Expose
    var hasNewMessages: String? = null


}
