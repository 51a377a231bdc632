/*
 * Receives a permission check's outcome: exactly one method per checkGroup call.
 */
package permission

interface PermissionCallback {

    fun onPermissionGranted()

    fun onPermissionDenied()
}
