/*
 * Two result hooks, each taking an optional value that defaults to null.
 */
package connection

interface ResponseCallback {
    fun onSuccess(result: Any? = null)
    fun onFailure(result: Any? = null)
}
