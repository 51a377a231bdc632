/*
 * Adds fixed headers to each request, then logs the request URL, the status code and, on success,
 * the body. A successful body is read as text and rebuilt from that text. A failed reply keeps its
 * status code but gets a serialized empty ResponseServer as its body.
 */
package connection

import connection.Responses.ResponseServer
import helper.LogHelper
import java.io.IOException
import java.net.URL
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody

internal class AddHeadersInterceptor(val headers: Map<String, String>) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain?): Response {
        val original = chain?.request()
        val result: Response

        val requestBuilder = original?.newBuilder()
        // header() replaces any header of the same name instead of adding a second one.
        for (headerName in headers.keys) {
            requestBuilder?.header(headerName, headers[headerName])
        }

        val request = requestBuilder?.method(original!!.method(), original.body())?.build()

        val response = chain?.proceed(request)!!

        // This is the request before any later interceptor runs, so under getRetrofit's ordering
        // the logged link still shows the placeholder host.
        val url: URL? = request?.url()?.url()

        LogHelper.write("-- http link --", url.toString())
        LogHelper.write("-- http code --", response.code().toString() + "")

        if (response.isSuccessful) {
            val string = response.body()?.string()
            LogHelper.write("-- response  --", string!!)
            // string() used up the body stream, so a new body is built from the same text for
            // Retrofit to parse.
            result = response.newBuilder().body(ResponseBody.create(response.body()?.contentType(), string)).build()
        } else {
            // Unsuccessful responses are replaced by an empty server response
            val data = ResponseServer<Any>().toJSON()
            result = response.newBuilder().body(ResponseBody.create(response.body()?.contentType(), data)).build()
            // The replaced body is closed, which releases its connection.
            response.body()?.close()
        }

        return result
    }
}
