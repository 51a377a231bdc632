// Stand-in for Firebase's FirebaseInstanceId (com.google.firebase.iid), a Google push service
// that is not rebuilt: the token is made on the device (a random UUID kept in its own
// SharedPreferences file, so it stays the same until the app's data is cleared).
package com.google.firebase.iid

import android.content.Context
import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseInstanceId private constructor() {

    val instanceId: Task<InstanceIdResult>
        get() = Task { context -> InstanceIdResult(token(context)) }

    private fun token(context: Context): String {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val stored = preferences.getString(KEY_TOKEN, null)
        if (stored != null) {
            return stored
        }
        val token = UUID.randomUUID().toString()
        preferences.edit().putString(KEY_TOKEN, token).apply()
        return token
    }

    companion object {
        private const val PREFERENCES = "firebase_instance_id"
        private const val KEY_TOKEN = "token"
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}
