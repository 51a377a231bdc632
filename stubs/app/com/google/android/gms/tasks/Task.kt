// Stand-in for Google Play services' Task (com.google.android.gms.tasks): a result made on the
// device and handed to a success listener on the main thread, as FirebaseInstanceId's
// instanceId is used by SplashScreenActivity.
package com.google.android.gms.tasks

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class Task<TResult> internal constructor(private val produce: (Context) -> TResult) {

    /** Delivers the result on the main thread, unless the activity is gone by then. */
    fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<TResult>): Task<TResult> {
        val context = activity.applicationContext
        Handler(Looper.getMainLooper()).post {
            if (!activity.isDestroyed) {
                listener.onSuccess(produce(context))
            }
        }
        return this
    }
}
