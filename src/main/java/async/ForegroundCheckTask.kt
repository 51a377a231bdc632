/*
 * Checks off the main thread whether a running process named after this app's package is at
 * foreground importance; when the system returns no process list the answer is false.
 */
package async

import android.app.ActivityManager
import android.content.Context
import android.os.AsyncTask

/**
 * Answers whether this app's process is in the foreground.
 */
class ForegroundCheckTask : AsyncTask<Context, Void, Boolean>() {

    override fun doInBackground(vararg params: Context): Boolean {
        val context = params[0].applicationContext
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val appProcesses = activityManager.runningAppProcesses ?: return false
        for (appProcess in appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName == context.packageName) {
                return true
            }
        }
        return false
    }
}
