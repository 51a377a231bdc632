/*
 * Gson target whose students list stays null when the reply has no "students" key.
 */
package connection.Responses

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import models.Student

class ResponsesStudents {
    @SerializedName("students")
    @Expose
    var students: List<Student>? = null

}
