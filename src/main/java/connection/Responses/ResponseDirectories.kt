/*
 * Gson reads the "directory" key here as an array of Directory, not a single object.
 */
package connection.Responses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import models.Directory

class ResponseDirectories {
    @SerializedName("directory")
    @Expose
    var directories: List<Directory>? = null

}
