/*
 * Gson reads the same "directory" key as one Directory object, null if absent.
 */
package connection.Responses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import models.Directory

class ResponseDirectory {
    @SerializedName("directory")
    @Expose
    var directory: Directory? = null
}
