/*
 * Declares the server API as a Retrofit interface. Each method is a POST relative to the base URL
 * set in getRetrofit and returns a Call whose payload is wrapped in ResponseServer. Most calls
 * take a prepared RequestBody. The school list takes no body, and adding a message has both a
 * form-encoded and a multipart form. The school-list path is also held in
 * GET_ALL_SCHOOLS_ENDPOINT, which the URL-rewriting interceptor compares against.
 */
package connection

import connection.Responses.ResponseAgendas
import connection.Responses.ResponseBus
import connection.Responses.ResponseBuses
import connection.Responses.ResponseDirectories
import connection.Responses.ResponseDirectory
import connection.Responses.ResponseExams
import connection.Responses.ResponseGroups
import connection.Responses.ResponseInit
import connection.Responses.ResponseListOfChat
import connection.Responses.ResponseMembers
import connection.Responses.ResponseMessages
import connection.Responses.ResponseServer
import connection.Responses.ResponseSubjects
import connection.Responses.ResponsesClasses
import connection.Responses.ResponsesQuizes
import connection.Responses.ResponsesSchools
import connection.Responses.ResponsesStudents
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface Services {

    /**
     * This path must stay equal to GET_ALL_SCHOOLS_ENDPOINT. If it differs, the call could be
     * routed to the stored endpoint instead of BASE_URL.
     */
    @POST("getAllSchools.php")
    fun getAllSchools(): Call<ResponseServer<ResponsesSchools>>

    /**
     * Initialize and login share the ResponseInit payload type, so both replies are parsed the
     * same way.
     */
    @POST("principal/initialize")
    fun userInitializeCall(@Body body: RequestBody): Call<ResponseServer<ResponseInit>>

    @POST("principal/login")
    fun userLoginCall(@Body body: RequestBody): Call<ResponseServer<ResponseInit>>

    /**
     * ResponseServer<Any> leaves the payload untyped, so Gson maps any data to generic maps, lists
     * or primitives.
     */
    @POST("principal/logout")
    fun userLogoutCall(@Body body: RequestBody): Call<ResponseServer<Any>>

    @POST("principal/getStudents")
    fun getStudentsCall(@Body body: RequestBody): Call<ResponseServer<ResponsesStudents>>

    @POST("principal/getClassSubjects")
    fun getClassSubjectsCall(@Body body: RequestBody): Call<ResponseServer<ResponseSubjects>>

    @POST("principal/getClasses")
    fun getClassesCall(@Body body: RequestBody): Call<ResponseServer<ResponsesClasses>>

    @POST("principal/getAgenda")
    fun getAgendaCall(@Body body: RequestBody): Call<ResponseServer<ResponseAgendas>>

    @POST("principal/getExams")
    fun getExamsCall(@Body body: RequestBody): Call<ResponseServer<ResponseExams>>

    @POST("principal/getGroups")
    fun getGroupsCall(@Body body: RequestBody): Call<ResponseServer<ResponseGroups>>

    @POST("principal/getLastGroupsMessage")
    fun getLastGroupsMessageCall(@Body body: RequestBody): Call<ResponseServer<ResponseListOfChat>>

    @POST("principal/getGroupMessages")
    fun getGroupMessagesCall(@Body body: RequestBody): Call<ResponseServer<ResponseMessages>>

    /**
     * A text-only message, sent as a single form field named data.
     */
    @FormUrlEncoded
    @POST("principal/addMessage")
    fun addMessageCall(@Field("data") data: String): Call<ResponseServer<Any>>

    /**
     * An overload on the same path for messages with an attachment. The data part carries the
     * payload text. The unnamed part must already carry its own name and file name.
     */
    @Multipart
    @POST("principal/addMessage")
    fun addMessageCall(@Part("data") data: RequestBody, @Part formDataParts: MultipartBody.Part): Call<ResponseServer<Any>>

    @POST("principal/deleteMessage")
    fun deleteMessageCall(@Body body: RequestBody): Call<ResponseServer<Any>>

    @POST("principal/updateSettings")
    fun updateSettingsCall(@Body body: RequestBody): Call<ResponseServer<Any>>

    @POST("principal/getGroupMembers")
    fun getGroupMembersCall(@Body body: RequestBody): Call<ResponseServer<ResponseMembers>>

    /**
     * Message info reuses the group-members payload type.
     */
    @POST("principal/getMessageInfo")
    fun getMessageInfoCall(@Body body: RequestBody): Call<ResponseServer<ResponseMembers>>

    @POST("principal/updateReadMessage")
    fun updateReadMessageCall(@Body body: RequestBody): Call<ResponseServer<Any>>

    @POST("principal/getQuizes")
    fun getQuizesCall(@Body body: RequestBody): Call<ResponseServer<ResponsesQuizes>>

    @POST("principal/getDirectory")
    fun getDirectoriesCall(@Body body: RequestBody): Call<ResponseServer<ResponseDirectories>>

    @POST("principal/getDirectoryDetails")
    fun getDirectoryDetailsCall(@Body body: RequestBody): Call<ResponseServer<ResponseDirectory>>

    @POST("principal/getBuses")
    fun getbusesCall(@Body body: RequestBody): Call<ResponseServer<ResponseBuses>>

    @POST("principal/getBus")
    fun getbusCall(@Body body: RequestBody): Call<ResponseServer<ResponseBus>>

}

/**
 * This is matched with endsWith against the whole request URL, so it must be the final text of
 * that URL. A query string would break the match.
 */
const val GET_ALL_SCHOOLS_ENDPOINT = "getAllSchools.php"
