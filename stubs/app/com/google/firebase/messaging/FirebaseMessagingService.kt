// Stand-in for Firebase's FirebaseMessagingService (com.google.firebase.messaging), a Google push
// service that is not rebuilt: a data message arrives as the Intent that starts the service; each
// extra becomes one entry (its value as text) of the RemoteMessage handed to onMessageReceived,
// which runs on a worker thread (one message at a time), as a push service calls it off the main
// thread. The service stops itself when the message is handled.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.util.concurrent.Executors

open class FirebaseMessagingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val data = HashMap<String, String>()
        intent?.extras?.let { extras ->
            for (key in extras.keySet()) {
                @Suppress("DEPRECATION")
                extras.get(key)?.let { data[key] = it.toString() }
            }
        }
        val message = RemoteMessage(data)
        worker.execute {
            onMessageReceived(message)
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    /** Called with each data message. */
    open fun onMessageReceived(remoteMessage: RemoteMessage?) {
    }

    /** Called when the device's push token changes. */
    open fun onNewToken(refreshedToken: String?) {
    }

    companion object {
        private val worker = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "FirebaseMessagingService").apply { isDaemon = true }
        }
    }
}
