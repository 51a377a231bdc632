/*
 * Writes info-level log lines under APP_TAG unless a tag is given.
 */
package helper

import android.util.Log

object LogHelper {

    var APP_TAG: String = "Principal_App"

    fun write(str: String) {
        Log.i(APP_TAG, str)
    }

    fun write(tag:String,str: String) {
        Log.i(tag, str)
    }

}
