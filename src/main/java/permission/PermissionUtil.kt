package permission

import android.content.pm.PackageManager

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

object PermissionUtil {

    private var nextRequest = 0

    fun checkGroup(activity: AppCompatActivity, callback: PermissionCallback, permissions: Array<String>) {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            callback.onPermissionGranted()
            return
        }
        // No activity handles permission results, so the answer is collected here through the
        // activity's result registry; the launcher is dropped once it has answered.
        lateinit var launcher: ActivityResultLauncher<Array<String>>
        launcher = activity.activityResultRegistry.register(
                "permission_group_" + nextRequest++,
                ActivityResultContracts.RequestMultiplePermissions()) { result ->
            launcher.unregister()
            // An empty result means the request was cancelled.
            if (result.isNotEmpty() && result.values.all { it }) {
                callback.onPermissionGranted()
            } else {
                callback.onPermissionDenied()
            }
        }
        launcher.launch(missing.toTypedArray())
    }

    fun checkGroup(activity: AppCompatActivity, callback: PermissionCallback, permission: String) {
        checkGroup(activity, callback, arrayOf(permission))
    }
}
