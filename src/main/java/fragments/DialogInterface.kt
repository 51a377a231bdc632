/*
 * Single callback carrying a dialog's untyped, possibly null result.
 */
package fragments

interface DialogInterface {
    fun onDialogAction(result: Any?)
}
