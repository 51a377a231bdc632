/*
 * Sends the app's API requests through a Retrofit-generated Services implementation and passes
 * each outcome to a ResponseCallback. Most public methods run the same steps. They turn the
 * ContentValues into JSON with convertContentToJson, add the shared fields with
 * addCommonParamsAndReturnBody, wrap the result with getRequestJsonBody, and then enqueue the call
 * asynchronously. Each reply is handed to onSuccess, whether the HTTP status was good or bad,
 * while transport errors go to onFailure. The only state shared between calls is the single
 * services instance held by the object. addMessageCall is the one path that can attach a file as a
 * multipart part.
 */
package connection

import android.content.ContentValues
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
import helper.AlertsHelper
import net.obtavel.edustaff.MyApplication
import net.obtavel.edustaff.R
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import utils.getMimeType
import utils.getRequestJsonBody
import utils.toResponseServer
import java.io.File

/**
 * As a Kotlin object, this is initialized once, on first access, and the JVM's class
 * initialization makes that step thread-safe. Every caller therefore shares one services instance
 * and whatever client settings getRetrofit gives it.
 */
object ServiceClient {

    /**
     * Retrofit.create builds a proxy that implements the Services interface. It is made once here
     * and reused for every request, so changes to the Retrofit setup only take effect when the
     * process starts again.
     */
    private val services: Services =
        getRetrofit().create(Services::class.java)

    /**
     * The three helpers run innermost first: the parameters are converted, the common fields are
     * merged in, and only then is the result wrapped as a request body. The ContentValues may be
     * null; in that case the request body depends entirely on how convertContentToJson handles
     * null.
     */
    fun userInitializeCall(postParameters: ContentValues?, responseCallback: ResponseCallback) {
        val requestBody = getRequestJsonBody(addCommonParamsAndReturnBody(convertContentToJson(postParameters)))
        // enqueue returns at once and the request runs in the background. Neither callback method
        // has run when this method returns, so callers must wait for the callback instead of
        // reading state straight afterwards.
        services.userInitializeCall(requestBody).enqueue(object : Callback<ResponseServer<ResponseInit>> {
            override fun onResponse(
                call: Call<ResponseServer<ResponseInit>>,
                response: Response<ResponseServer<ResponseInit>>?
            ) {
                // Retrofit fills body() only for 2xx statuses, so an error status falls through to
                // errorBody. Example: a 401 whose body is an error JSON gives a null body();
                // errorBody().string() reads that text, and toResponseServer turns it into a
                // ResponseServer. If both are missing, onSuccess receives null. The error body is
                // a one-shot stream, so nothing else may read it first.
                val result = response?.body() ?: response?.errorBody()?.string()?.toResponseServer()
                // onSuccess fires for every HTTP response, error statuses included, so the
                // callback has to inspect the result itself rather than take this call as proof
                // the request succeeded.
                responseCallback.onSuccess(result)
            }

            // Retrofit sends network errors, timeouts and failures to convert a 2xx body here. The
            // Throwable is dropped, so the callback can't tell these causes apart.
            override fun onFailure(call: Call<ResponseServer<ResponseInit>>, t: Throwable) {
                responseCallback.onFailure()
            }
        })
    }

    /**
     * This follows the same pipeline and reply handling as the initialize call and expects the
     * same ResponseInit payload type. It differs only in the endpoint that Services maps
     * userLoginCall to.
     */
    fun userLoginCall(postParameters: ContentValues?, responseCallback: ResponseCallback) {
        val requestBody = getRequestJsonBody(addCommonParamsAndReturnBody(convertContentToJson(postParameters)))
        services.userLoginCall(requestBody).enqueue(object : Callback<ResponseServer<ResponseInit>> {
            override fun onResponse(
                call: Call<ResponseServer<ResponseInit>>,
                response: Response<ResponseServer<ResponseInit>>?
            ) {
                val result = response?.body() ?: response?.errorBody()?.string()?.toResponseServer()
                responseCallback.onSuccess(result)
            }

            override fun onFailure(call: Call<ResponseServer<ResponseInit>>, t: Throwable) {
                responseCallback.onFailure()
            }
        })
    }

    /**
     * Builds the request the same way and expects a ResponseAgendas payload. The service method it
     * uses is named getAgendaCall, singular, not plural.
     */
    fun getAgendasCall(postParameters: ContentValues?, responseCallback: ResponseCallback) {
        val requestBody = getRequestJsonBody(addCommonParamsAndReturnBody(convertContentToJson(postParameters)))
        services.getAgendaCall(requestBody).enqueue(object : Callback<ResponseServer<ResponseAgendas>> {
            override fun onResponse(
                call: Call<ResponseServer<ResponseAgendas>>,
                response: Response<ResponseServer<ResponseAgendas>>?
            ) {
                val result = response?.body() ?: response?.errorBody()?.string()?.toResponseServer()
                responseCallback.onSuccess(result)
            }

            override fun onFailure(call: Call<ResponseServer<ResponseAgendas>>, t: Throwable) {
                responseCallback.onFailure()
            }

        })
    }

    /**
     * Fetches the bus list through getbusesCall. An HTTP error body is parsed with
     * toResponseServer, just as in the other methods.
     */
    fun getBuses(postParameters: ContentValues?, responseCallback: ResponseCallback){
        val requestBody = getRequestJsonBody(addCommonParamsAndReturnBody(convertContentToJson(postParameters)))
        services.getbusesCall(requestBody).enqueue(object : Callback<ResponseServer<ResponseBuses>>{
            override fun onResponse(
                call: Call<ResponseServer<ResponseBuses>>,
                response: Response<ResponseServer<ResponseBuses>>?
            ) {
                val result = response?.body() ?: response?.errorBody()?.string()?.toResponseServer()
                responseCallback.onSuccess(result)
            }

            override fun onFailure(call: Call<ResponseServer<ResponseBuses>>, t: Throwable) {
                responseCallback.onFailure()
            }
        })
    }

    /**
     * This is the single-bus version of getBuses and differs only in its endpoint and in the
     * ResponseBus payload type. Whatever identifies the bus has to travel inside postParameters.
     */
    fun getBus(postParameters: ContentValues?, responseCallback: ResponseCallback){
        val requestBody = getRequestJsonBody(addCommonParamsAndReturnBody(convertContentToJson(postParameters)))
        services.getbusCall(requestBody).enqueue(object : Callback<ResponseServer<ResponseBus>>{
            override fun onResponse(
                call: Call<ResponseServer<ResponseBus>>,
                response: Response<ResponseServer<ResponseBus>>?
            ) {
                val result = response?.body() ?: response?.errorBody()?.string()?.toResponseServer()
                responseCallback.onSuccess(result)
            }

            override fun onFailure(call: Call<ResponseServer<ResponseBus>>, t: Throwable) {
                responseCallback.onFailure()
            }
        })
    }

    /**
     * Requests the directory list and expects ResponseDirectories. The reply handling is the same:
     * body first, then the parsed error body, then null.
     */
    fun getDirectories(postParameters: ContentValues?, responseCallback: ResponseCallback){
        val requestBody = getRequestJsonBody(addCommonParamsAndReturnBody(convertContentToJson(postParameters)))
        services.getDirectoriesCall(requestBody).enqueue(object : Callback<ResponseServer<ResponseDirectories>>{
            override fun onResponse(
                call: Call<ResponseServer<ResponseDirectories>>,
                response: Response<ResponseServer<ResponseDirectories>>?
            ) {
                val result = response?.body() ?: response?.errorBody()?.string()?.toResponseServer()
                responseCallback.onSuccess(result)
            }

            override fun onFailure(call: Call<ResponseServer<ResponseDirectories>>, t: Throwable) {
                responseCallback.onFailure()
            }
        })
    }


    /**
     * Requests the details of one directory as ResponseDirectory. The selection criteria come only
     * from postParameters, because nothing is added here beyond the common fields.
     */
    fun getDirectoryDetails(postParameters: ContentValues?, responseCallback: ResponseCallback){
        val requestBody = getRequestJsonBody(addCommonParamsAndReturnBody(convertContentToJson(postParameters)))
        services.getDirectoryDetailsCall(requestBody).enqueue(object : Callback<ResponseServer<ResponseDirectory>>{
            override fun onResponse(
                call: Call<ResponseServer<ResponseDirectory>>,
                response: Response<ResponseServer<ResponseDirectory>>?
            ) {
                val result = response?.body() ?: response?.errorBody()?.string()?.toResponseServer()
                responseCallback.onSuccess(result)
            }

            override fun onFailure(call: Call<ResponseServer<ResponseDirectory>>, t: Throwable) {
                responseCallback.onFailure()
            }
        })
    }


    /**
     * Sends the quiz request through getQuizesCall and hands a ResponsesQuizes result, or null, to
     * onSuccess.
     */
    fun getQuizes(postParameters: ContentValues?,responseCallback: ResponseCallback) {
        val requestBody = getRequestJsonBody(addCommonParamsAndReturnBody(convertContentToJson(postParameters)))
        services.getQuizesCall(requestBody).enqueue(object : Callback<ResponseServer<ResponsesQuizes>>{
            override fun onResponse(
                call: Call<ResponseServer<ResponsesQuizes>>,
                response: Response<ResponseServer<ResponsesQuizes>>?
            ) {
                val result = response?.body() ?: response?.errorBody()?.string()?.toResponseServer()
                responseCallback.onSuccess(result)
            }

            override fun onFailure(call: Call<ResponseServer<ResponsesQuizes>>, t: Throwable) {
                responseCallback.onFailure()
            }
        })
    }

    /**
     * Requests exams as ResponseExams. A failed conversion of a 2xx body reaches onFailure, not
     * the error-body path.
     */
    fun getExams(postParameters: ContentValues?, responseCallback: ResponseCallback){
        val requestBody = getRequestJsonBody(addCommonParamsAndReturnBody(convertContentToJson(postParameters)))
        services.getExamsCall(requestBody).enqueue(object : Callback<ResponseServer<ResponseExams>>{
            override fun onResponse(
                call: Call<ResponseServer<ResponseExams>>,
                response: Response<ResponseServer<ResponseExams>>?
            ) {
                val result = response?.body() ?: response?.errorBody()?.string()?.toResponseServer()
                responseCallback.onSuccess(result)
            }

            override fun onFailure(call: Call<ResponseServer<ResponseExams>>, t: Throwable) {
                responseCallback.onFailure()
            }
        })
    }

    /**
     * Requests students as ResponsesStudents, using the same JSON pipeline as the other methods.
     */
    fun getStudents(postParameters: ContentValues?, responseCallback: ResponseCallback){
        val requestBody = getRequestJsonBody(addCommonParamsAndReturnBody(convertContentToJson(postParameters)))
        services.getStudentsCall(requestBody).enqueue(object : Callback<ResponseServer<ResponsesStudents>>{
            override fun onResponse(
                call: Call<ResponseServer<ResponsesStudents>>,
                response: Response<ResponseServer<ResponsesStudents>>?
            ) {
                val result = response?.body() ?: response?.errorBody()?.string()?.toResponseServer()
                responseCallback.onSuccess(result)
            }

            override fun onFailure(call: Call<ResponseServer<ResponsesStudents>>, t: Throwable) {
                responseCallback.onFailure()
            }
        })
    }

    /**
     * Requests classes as ResponsesClasses. An HTTP error still reaches onSuccess with a
     * ResponseServer built from the error body.
     */
    fun getClasses(postParameters: ContentValues?, responseCallback: ResponseCallback){
        val requestBody = getRequestJsonBody(addCommonParamsAndReturnBody(convertContentToJson(postParameters)))
        services.getClassesCall(requestBody).enqueue(object : Callback<ResponseServer<ResponsesClasses>>{
            override fun onResponse(
                call: Call<ResponseServer<ResponsesClasses>>,
                response: Response<ResponseServer<ResponsesClasses>>?
            ) {
                val result = response?.body() ?: response?.errorBody()?.string()?.toResponseServer()
                responseCallback.onSuccess(result)
            }

            override fun onFailure(call: Call<ResponseServer<ResponsesClasses>>, t: Throwable) {
                responseCallback.onFailure()
            }
        })
    }

    /**
     * Requests the chat list with the latest group messages. The payload type is
     * ResponseListOfChat.
     */
    fun getLastGroupsMessage(postParameters: ContentValues?, responseCallback: ResponseCallback ){
        val requestBody = getRequestJsonBody(addCommonParamsAndReturnBody(convertContentToJson(postParameters)))
        services.getLastGroupsMessageCall(requestBody).enqueue(object : Callback<ResponseServer<ResponseListOfChat>>{
            override fun onResponse(
                call: Call<ResponseServer<ResponseListOfChat>>,
                response: Response<ResponseServer<ResponseListOfChat>>?
            ) {
                val result = response?.body() ?: response?.errorBody()?.string()?.toResponseServer()
                responseCallback.onSuccess(result)
            }

            override fun onFailure(call: Call<ResponseServer<ResponseListOfChat>>, t: Throwable) {
                responseCallback.onFailure()
            }
        })
    }

    /**
     * Requests the members of a group, typed as ResponseMembers.
     */
    fun getGroupMembers(postParameters: ContentValues?, responseCallback: ResponseCallback){
        val requestBody = getRequestJsonBody(addCommonParamsAndReturnBody(convertContentToJson(postParameters)))
        services.getGroupMembersCall(requestBody).enqueue(object : Callback<ResponseServer<ResponseMembers>>{
            override fun onResponse(
                call: Call<ResponseServer<ResponseMembers>>,
                response: Response<ResponseServer<ResponseMembers>>?
            ) {
                val result = response?.body() ?: response?.errorBody()?.string()?.toResponseServer()
                responseCallback.onSuccess(result)
            }

            override fun onFailure(call: Call<ResponseServer<ResponseMembers>>, t: Throwable) {
                responseCallback.onFailure()
            }
        })
    }


    /**
     * Uses getMessageInfoCall but declares the same ResponseMembers payload type as
     * getGroupMembers. Any change to that type therefore affects both calls.
     */
    fun getMessageInfo(postParameters: ContentValues?, responseCallback: ResponseCallback){
        val requestBody = getRequestJsonBody(addCommonParamsAndReturnBody(convertContentToJson(postParameters)))
        services.getMessageInfoCall(requestBody).enqueue(object : Callback<ResponseServer<ResponseMembers>>{
            override fun onResponse(
                call: Call<ResponseServer<ResponseMembers>>,
                response: Response<ResponseServer<ResponseMembers>>?
            ) {
                val result = response?.body() ?: response?.errorBody()?.string()?.toResponseServer()
                responseCallback.onSuccess(result)
            }

            override fun onFailure(call: Call<ResponseServer<ResponseMembers>>, t: Throwable) {
                responseCallback.onFailure()
            }
        })
    }





    /**
     * Requests the groups, typed as ResponseGroups, through the shared pipeline.
     */
    fun getGroups(postParameters: ContentValues?, responseCallback: ResponseCallback) {
        val requestBody = getRequestJsonBody(addCommonParamsAndReturnBody(convertContentToJson(postParameters)))
        services.getGroupsCall(requestBody).enqueue(object : Callback<ResponseServer<ResponseGroups>>{
            override fun onResponse(
                call: Call<ResponseServer<ResponseGroups>>,
                response: Response<ResponseServer<ResponseGroups>>?
            ) {
                val result = response?.body() ?: response?.errorBody()?.string()?.toResponseServer()
                responseCallback.onSuccess(result)
            }

            override fun onFailure(call: Call<ResponseServer<ResponseGroups>>, t: Throwable) {
                responseCallback.onFailure()
            }
        })
    }

    /**
     * Requests the messages of a group as ResponseMessages. Paging or the group id, if any, must
     * be supplied by the caller in postParameters.
     */
    fun getGroupMessages(postParameters: ContentValues?, responseCallback: ResponseCallback){
        val requestBody = getRequestJsonBody(addCommonParamsAndReturnBody(convertContentToJson(postParameters)))
        services.getGroupMessagesCall(requestBody).enqueue(object : Callback<ResponseServer<ResponseMessages>>{
            override fun onResponse(
                call: Call<ResponseServer<ResponseMessages>>,
                response: Response<ResponseServer<ResponseMessages>>?
            ) {
                val result = response?.body() ?: response?.errorBody()?.string()?.toResponseServer()
                responseCallback.onSuccess(result)
            }

            override fun onFailure(call: Call<ResponseServer<ResponseMessages>>, t: Throwable) {
                responseCallback.onFailure()
            }
        })
    }

    /**
     * Requests the subjects of a class as ResponseSubjects.
     */
    fun getClassSubject(postParameters: ContentValues?, responseCallback: ResponseCallback){
        val requestBody = getRequestJsonBody(addCommonParamsAndReturnBody(convertContentToJson(postParameters)))
        services.getClassSubjectsCall(requestBody).enqueue(object : Callback<ResponseServer<ResponseSubjects>>{
            override fun onResponse(
                call: Call<ResponseServer<ResponseSubjects>>,
                response: Response<ResponseServer<ResponseSubjects>>?
            ) {
                val result = response?.body() ?: response?.errorBody()?.string()?.toResponseServer()
                responseCallback.onSuccess(result)
            }

            override fun onFailure(call: Call<ResponseServer<ResponseSubjects>>, t: Throwable) {
                responseCallback.onFailure()
            }
        })
    }

    /**
     * The payload is declared as ResponseServer<Any>, so the data part of the reply has no
     * specific type. Callers can rely only on the wrapper's own fields.
     */
    fun deleteMessage(postParameters: ContentValues?, responseCallback: ResponseCallback){
        val requestBody = getRequestJsonBody(addCommonParamsAndReturnBody(convertContentToJson(postParameters)))
        services.deleteMessageCall(requestBody).enqueue(object : Callback<ResponseServer<Any>>{
            override fun onResponse(
                call: Call<ResponseServer<Any>>,
                response: Response<ResponseServer<Any>>?
            ) {
                val result = response?.body() ?: response?.errorBody()?.string()?.toResponseServer()
                responseCallback.onSuccess(result)
            }

            override fun onFailure(call: Call<ResponseServer<Any>>, t: Throwable) {
                responseCallback.onFailure()
            }
        })
    }

    /**
     * Sends settings changes and reads the reply as ResponseServer<Any>, like the other
     * update-style calls.
     */
    fun updateSettings(postParameters: ContentValues?, responseCallback: ResponseCallback){
        val requestBody = getRequestJsonBody(addCommonParamsAndReturnBody(convertContentToJson(postParameters)))
        services.updateSettingsCall(requestBody).enqueue(object : Callback<ResponseServer<Any>>{
            override fun onResponse(
                call: Call<ResponseServer<Any>>,
                response: Response<ResponseServer<Any>>?
            ) {
                val result = response?.body() ?: response?.errorBody()?.string()?.toResponseServer()
                responseCallback.onSuccess(result)
            }

            override fun onFailure(call: Call<ResponseServer<Any>>, t: Throwable) {
                responseCallback.onFailure()
            }
        })
    }

    /**
     * Marks messages as read. The reply is handled the same way, and only the untyped wrapper
     * reaches the callback.
     */
    fun updateReadMessage(postParameters: ContentValues?, responseCallback: ResponseCallback){
        val requestBody = getRequestJsonBody(addCommonParamsAndReturnBody(convertContentToJson(postParameters)))
        services.updateReadMessageCall(requestBody).enqueue(object : Callback<ResponseServer<Any>>{
            override fun onResponse(
                call: Call<ResponseServer<Any>>,
                response: Response<ResponseServer<Any>>?
            ) {
                val result = response?.body() ?: response?.errorBody()?.string()?.toResponseServer()
                responseCallback.onSuccess(result)
            }

            override fun onFailure(call: Call<ResponseServer<Any>>, t: Throwable) {
                responseCallback.onFailure()
            }
        })
    }


    /**
     * Sends the logout request. Because the callback fires asynchronously, any local sign-out that
     * depends on the reply has to wait for onSuccess or onFailure.
     */
    fun logoutCall(postParameters: ContentValues?, responseCallback: ResponseCallback) {
        val requestBody = getRequestJsonBody(addCommonParamsAndReturnBody(convertContentToJson(postParameters)))
        services.userLogoutCall(requestBody).enqueue(object : Callback<ResponseServer<Any>> {
            override fun onResponse(
                call: Call<ResponseServer<Any>>,
                response: Response<ResponseServer<Any>>?
            ) {
                val result = response?.body() ?: response?.errorBody()?.string()?.toResponseServer()
                responseCallback.onSuccess(result)
            }

            override fun onFailure(call: Call<ResponseServer<Any>>, t: Throwable) {
                responseCallback.onFailure()
            }
        })
    }

    /**
     * Takes no parameters and builds no request body, so neither convertContentToJson nor the
     * common fields are involved. Services.getAllSchools defines the whole request.
     */
    fun getAllSchools(responseCallback: ResponseCallback) {
        services.getAllSchools().enqueue(object : Callback<ResponseServer<ResponsesSchools>>{
            override fun onResponse(
                call: Call<ResponseServer<ResponsesSchools>>,
                response: Response<ResponseServer<ResponsesSchools>>?
            ) {
                // Reply handling matches the other methods: the 2xx body, else the parsed error
                // body, else null.
                val result = response?.body() ?: response?.errorBody()?.string()?.toResponseServer()
                responseCallback.onSuccess(result)
            }

            override fun onFailure(call: Call<ResponseServer<ResponsesSchools>>, t: Throwable) {
                responseCallback.onFailure()
            }
        })
    }

    /**
     * Sends a chat message that may carry a file. filePath decides the form: when it is null, only
     * the JSON parameters are sent; otherwise the file goes as a multipart part next to the JSON.
     */
    fun addMessageCall(postParameters: ContentValues?, filePath: String?, responseCallback: ResponseCallback){
        // The JSON is kept unwrapped here because each branch passes it differently: wrapped with
        // getRequestJsonBody for the multipart overload, and as is for the plain overload.
        val requestJson = addCommonParamsAndReturnBody(convertContentToJson(postParameters))
        // The try covers only building and enqueueing the call. Errors raised later inside the
        // callbacks are not caught here, since enqueue returns straight away.
        try {
            // The val is assigned exactly once in each branch, which the compiler checks before
            // call is used below.
            val call: Call<ResponseServer<Any>>
                if (filePath != null) {
                    // File(filePath) does not read the disk or check that the file exists. Any
                    // problem with the file shows up later, when the body is written.
                    val file = File(filePath)
                    // The media type comes from getMimeType using the path, and RequestBody.create
                    // streams the file's bytes when the request is sent, not now.
                    val fileBody = RequestBody.create(MediaType.parse(getMimeType(filePath)), file)
                    // The part is sent under the form field name attachment_file, and the file's
                    // own name becomes the uploaded filename. Example: "/sdcard/a/photo.jpg" is
                    // sent with the filename "photo.jpg".
                    val fileToUpload = MultipartBody.Part.createFormData("attachment_file", file.name, fileBody)

                    // Without a multipart call the message is sent as plain JSON
                    call = services.addMessageCall(getRequestJsonBody(requestJson), fileToUpload)
                        ?: services.addMessageCall(requestJson)
                }else  {
                    // No file is given, so only the JSON overload of addMessageCall is used and no
                    // multipart part is built.
                    call = services.addMessageCall(requestJson)
                }

            // Both branches share this one callback, so file and text messages report to the
            // caller in the same way.
            call.enqueue(object : Callback<ResponseServer<Any>>{
                override fun onResponse(
                    call: Call<ResponseServer<Any>>,
                    response: Response<ResponseServer<Any>>?
                ) {
                    // Unlike the other methods, this one does not read errorBody. An HTTP error
                    // status therefore reaches onSuccess with null, and no server message is
                    // available.
                    responseCallback.onSuccess(response?.body())
                }

                // Network errors and failures to convert the body end up here. The Throwable is
                // ignored, as in the other methods.
                override fun onFailure(call: Call<ResponseServer<Any>>, t: Throwable) {
                    responseCallback.onFailure()
                }
            })
        }catch (e: Exception){
            // Any exception thrown while building or enqueueing the call lands here, and the user
            // sees the file_extension_not_allowed text, whatever the exception actually was.
            AlertsHelper.showToast(MyApplication.appContext!!, MyApplication.appContext!!.getString(R.string.file_extension_not_allowed))
            // The caller is still notified, so code waiting on the callback does not stall when
            // the request was never sent.
            responseCallback.onFailure()
        }

    }

}
