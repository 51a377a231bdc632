/*
 * Builds and shows the app's AlertDialogs, each using R.style.MyDialogTheme, plus a long Toast as
 * a fallback. Most methods first cast the given Context to Activity and skip the dialog when that
 * activity is finishing. The try-wrapped methods catch any failure, such as a non-Activity or null
 * context, and show a toast through MyApplication.appContext instead, so that context must be set
 * by then. Two methods return the AlertDialog they build (one already shown, one not) so the
 * caller can keep or dismiss it; the others show it and keep no reference. Button actions are
 * lambdas or DialogInterface listeners supplied by the caller.
 */
package helper

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import net.obtavel.edustaff.MyApplication
import net.obtavel.edustaff.R

object AlertsHelper {
    /**
     * Returns null when the activity is finishing, otherwise a dialog that is not yet shown. The
     * cast is outside any try, so a non-Activity context throws straight to the caller.
     */
    fun showAlertDialogWithResponse(ctx:Context, cancelable:Boolean, title:String, message:String, positiveButton:String, negativeButton:String, onConfirm: DialogInterface.OnClickListener?, onCancel: DialogInterface.OnClickListener?): AlertDialog? {
        if (!(ctx as Activity).isFinishing){
            // build the dialog, the caller decides when to show it
            val alertDialog = AlertDialog.Builder(ctx, R.style.MyDialogTheme).create()
            alertDialog.setTitle(title)
            alertDialog.setMessage(message)
            // With false, the back key and outside touches cannot close the dialog, so the user
            // has to press one of the two buttons.
            alertDialog.setCancelable(cancelable)
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButton, onConfirm)
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeButton, onCancel)
            return alertDialog
        }else{
            return null
        }
    }

    /**
     * Cancelable dialog with a positive button labelled by the caller and a fixed R.string.cancel
     * negative button. Closing it with back or an outside touch runs neither lambda, because no
     * cancel listener is set.
     */
    fun dialogWithCancel(context: Context,positiveText : String, message: String, onNegativeButtonAction:() -> Unit,onPositiveButtonAction:() -> Unit) {
        if (!(context as Activity).isFinishing){
            val builder = AlertDialog.Builder(context, R.style.MyDialogTheme)
            builder.setMessage(message)
                .setCancelable(true)
                .setPositiveButton(positiveText) { dialog, which ->
                    onPositiveButtonAction()
                }
                .setNegativeButton(context.getString(R.string.cancel)) { dialog, which ->
                    onNegativeButtonAction()
                }
            val alert = builder.create()
                alert.show()
        }
    }


    /**
     * Shows a retry/cancel prompt for a lost connection. A null or non-Activity context makes the
     * cast throw, which lands in the catch and shows the same message as a toast instead.
     */
    fun dialogConnectionError(context: Context?,onCancelClicked:() -> Unit,onTryAgainClicked:() -> Unit) {
        try {
            val act = context as Activity
            if (!act.isFinishing){
                val builder = AlertDialog.Builder(act, R.style.MyDialogTheme)
                builder.setMessage(context.getString(R.string.please_check_your_internet_connection))
                    .setCancelable(false)
                    .setPositiveButton(context.getString(R.string.retry)) { dialog, id ->
                        //retry code
                        onTryAgainClicked()
                    }
                    .setNegativeButton(context.getString(R.string.cancel)) { dialog, id ->
                        onCancelClicked()
                    }
                val alert = builder.create()
                alert.show()
            }
        } catch (ex: Exception) {
            with(MyApplication.appContext!!){showToast(this,getString(R.string.please_check_your_internet_connection))}
        }

    }

    /**
     * Overload that takes the Activity directly and has no isFinishing check. A null activity
     * fails at act!! and falls through to the toast path.
     */
    fun dialogConnectionError(act: Activity?,onCancel:() -> Unit, onTry:() -> Unit) {
       try {
           val context: Context = act!!
           val builder = AlertDialog.Builder(context, R.style.MyDialogTheme)
           builder.setMessage(act.getString(R.string.please_check_your_internet_connection))
                   .setCancelable(false)
                   .setPositiveButton(act.getString(R.string.retry)) { dialog, id ->
                       //retry code
                       onTry()
                   }
                   .setNegativeButton(act.getString(R.string.cancel)) { dialog, id ->
                       onCancel()
                   }
           val alert = builder.create()
           alert.show()
       }catch (ex:Exception){
          with(MyApplication.appContext!!){showToast(this,getString(R.string.please_check_your_internet_connection))}
       }
    }

    /**
     * The neutral button has a null listener, so clicking it only closes the dialog. If the cast
     * or show fails, the message itself is shown as a toast.
     */
    fun showAlert(ctx: Context, ok: String, message: String) {
           try {
               if (!(ctx as Activity).isFinishing){
                   val builder = AlertDialog.Builder(ctx, R.style.MyDialogTheme)
                   builder.setMessage(message)
                   builder.setNeutralButton(ok, null)
                   val alert = builder.create()
                   alert.show()
               }
           } catch (ex: Exception) {
               showToast(MyApplication.appContext!!,message)
           }
    }

    /**
     * Same as the other showAlert, but not cancelable, so positiveAction receives the only way
     * out. The argument order differs: message comes before ok here.
     */
    fun showAlert(ctx: Context, message: String, ok: String, positiveAction: DialogInterface.OnClickListener) {
        try {
            if (!(ctx as Activity).isFinishing){
                val alertDialogBuilder = AlertDialog.Builder(ctx, R.style.MyDialogTheme)
                alertDialogBuilder.setMessage(message)
                alertDialogBuilder.setCancelable(false)
                alertDialogBuilder.setNeutralButton(ok, positiveAction)
                val alert = alertDialogBuilder.create()
                alert?.show()
            }
        } catch (ex: Exception) {
            showToast(MyApplication.appContext!!,message)
        }

    }


    /**
     * Unlike showAlertDialogWithResponse, this shows the dialog before returning it, uses fixed
     * retry and cancel labels, and leaves cancelable at its default.
     */
    fun alertNoInternetCnx(activity: Activity, title:String, msg: String?, okListener: DialogInterface.OnClickListener, cancelListener: DialogInterface.OnClickListener?): AlertDialog? {
        if (!activity.isFinishing){
            val builder = AlertDialog.Builder(activity, R.style.MyDialogTheme)
            val dialog: AlertDialog = builder.create()
            dialog.setTitle(title)
            dialog.setMessage(msg)
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.retry), okListener)
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel), cancelListener)
            dialog.show()
            return dialog
        }else {
            return null
        }

    }

    /**
     * Uses LENGTH_LONG. It is also the fallback for the try-wrapped dialog methods.
     */
    fun showToast(ctx: Context, text:String){
       Toast.makeText(ctx,text ,Toast.LENGTH_LONG).show()
    }

}
