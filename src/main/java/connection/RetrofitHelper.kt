/*
 * Builds the Retrofit client and fills JSON request parameters. Retrofit resolves each call
 * against a placeholder base. AddHeadersInterceptor first adds headers and logs. A second
 * interceptor then swaps the placeholder for the endpoint stored by EndpointManager, or for
 * BASE_URL when no context exists or the school list is asked for. addCommonParams writes session
 * and device fields into the caller's JSONObject. addCommonParamsAndReturnBody also logs a masked
 * copy and returns the text.
 */
package connection

import android.content.ContentValues
import android.text.TextUtils
import com.google.gson.Gson
import helper.LogHelper
import manager.EndpointManager
import models.User
import net.obtavel.edustaff.MyApplication
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit
import utils.getAndroidDeviceId
import utils.getAppVersion
import utils.getData
import utils.getDeviceName
import utils.getDeviceOsVersion

/**
 * A JVM system property takes precedence over the built-in default host.
 */
private val BASE_URL = System.getProperty("edustaff.baseUrl") ?: "https://api.school-portal.example"
private const val BASE_URL_TO_REPLACE = "https://replace.me/"
private const val URL_SUFFIX = "apis/"

fun getRetrofit(): Retrofit {
    val okHttpClientBuilder = OkHttpClient.Builder()
        .readTimeout(240, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(300, TimeUnit.SECONDS)
        .addInterceptor(AddHeadersInterceptor(commonHeaders()))
        .addInterceptor(object : Interceptor {

            // Swaps the placeholder base URL for the configured endpoint
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()
                val requestBuilder = request.newBuilder()
                var endpoint = BASE_URL;
                MyApplication.appContext?.let {
                    // This test is an endsWith check on the full URL string, so the school list
                    // always goes to BASE_URL.
                    if (!request.url().toString().endsWith(GET_ALL_SCHOOLS_ENDPOINT))
                        endpoint = EndpointManager.getEndpoint(it) ?: BASE_URL
                }

                // Each request URL is the placeholder, an extra slash, apis/ and the path.
                // Replacing the placeholder leaves, for example, /apis/principal/login after the
                // chosen endpoint.
                val newUrl = request.url().toString().replace(BASE_URL_TO_REPLACE, endpoint)
                val newHttpUrl = request.url().newBuilder(newUrl)?.build()!!

                val newRequest = requestBuilder.url(newHttpUrl).method(request.method(), request.body()).build()
                return chain.proceed(newRequest)
            }
        })

    return Retrofit.Builder()
        .baseUrl("$BASE_URL_TO_REPLACE/$URL_SUFFIX")
        .client(okHttpClientBuilder.build())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
}
// headers
private fun commonHeaders(): Map<String, String> {
    // Built once per getRetrofit call, so the version value stays fixed for that client.
    val headers = LinkedHashMap<String, String>()
    headers["version"] = getAppVersion()
    headers["User-Agent"] = "Android"
    return headers
}

/**
 * Mutates and returns the same object. With a null argument every put is skipped and the final !!
 * throws, so callers must pass an object.
 */
fun addCommonParams(jsonParams: JSONObject?): JSONObject {
    val deviceId = getAndroidDeviceId(MyApplication.appContext!!)
    val userJson = getData(MyApplication.appContext!!, "data_user") as String?
    val schoolBranchID = getData(MyApplication.appContext!!, "data_selected_school_branch_id") as String?

    if (!TextUtils.isEmpty(userJson)) {
        val user = Gson().fromJson(userJson, User::class.java)
        // In org.json, putting a null value removes the key, so a missing branch ID or user field
        // is left out.
        jsonParams?.put("userID", user?.id)
        jsonParams?.put("schoolBranchID", schoolBranchID)
        jsonParams?.put("sessionToken", user?.token)
    }
    jsonParams?.put("osVersion", getDeviceOsVersion())
    jsonParams?.put("deviceName", getDeviceName())
    jsonParams?.put("deviceOS", "android")
    jsonParams?.put("deviceID", deviceId)

    return jsonParams!!
}

fun addCommonParamsAndReturnBody(jsonParams: JSONObject?): String {
    val params = addCommonParams(jsonParams)
    // The session token is kept out of the log
    val loggedParams = JSONObject(params.toString())
    if (loggedParams.has("sessionToken")) loggedParams.put("sessionToken", "***")
    LogHelper.write(" --- Http post parameters ---", loggedParams.toString())
    return params.toString()
}

fun convertContentToJson(contentValues: ContentValues?): JSONObject {
    val jsonObject = org.json.JSONObject()
    for (entry in contentValues!!.valueSet()) {
        try {
            // Null values become empty strings. An entry that put rejects is printed and skipped.
            jsonObject.put(entry.key.toString(), if (entry.value == null) "" else entry.value)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
    return jsonObject
}
