/*
 * Shows a non-cancelable progress dialog only if it is still wanted 150 ms after show(), so quick
 * operations never flash it. show() records the start time and posts a delayed check, and if
 * cancel() has not run by then, the fragment is added. cancel() records the stop time and, once
 * the dialog was added, dismisses it either at once or after a further delay, so a visible dialog
 * stays up for at least about 100 ms.
 */
package custom

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import net.obtavel.edustaff.R

class DelayedProgressDialog : DialogFragment() {

    companion object {
        private const val DELAY_MILLISECOND = 150
        private const val SHOW_MIN_MILLISECOND = 100
    }

    private var mStartMillisecond: Long = 0 // Shows when show() was called
    private var mStopMillisecond: Long = 0 // Shows when cancel() was called
    private var startedShowing = false // If the dialog started showing
    private var mProgressBar: ProgressBar? =null
    private var progressText: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Custom layout
        val rootView: View? = inflater.inflate(R.layout.dialog_progress, container, false)
        // Add flags
        dialog?.setCanceledOnTouchOutside(false)
        isCancelable = false
        progressText=rootView?.findViewById<View>(R.id.progressText) as TextView
        mProgressBar = rootView.findViewById(R.id.progressBar)
        val msg=arguments?.getString("dialog_message")
        progressText?.text = msg
        return rootView
    }

    override fun onStart() {
        super.onStart()
        // Calculate width
        if (dialog != null) {
            // Width is 60% of the screen, so 1080 px gives 648 px.
            val width_lp = (resources.displayMetrics.widthPixels * 0.6).toInt()
            dialog?.window?.setLayout(width_lp, WRAP_CONTENT)
        }
    }
    override fun show(fm: FragmentManager, tag: String?) {
        mStartMillisecond = System.currentTimeMillis()
        startedShowing = false
        // Long.MAX_VALUE stands for not cancelled, so the delayed check passes until cancel()
        // records a real time.
        mStopMillisecond = Long.MAX_VALUE
        val mDelayHandler = Handler()
        mDelayHandler.postDelayed({
            // A cancel() within the 150 ms sets a stop time no later than now, so the dialog is
            // never added.
            if (mStopMillisecond > System.currentTimeMillis()) {
                showDialogAfterDelay(fm, tag ?: "NO_TAG")
            }
        }, DELAY_MILLISECOND.toLong())
    }

    private fun showDialogAfterDelay(fm: FragmentManager, tag: String) {
        startedShowing = true
        val ft: FragmentTransaction = fm.beginTransaction()
        ft.add(this, tag)
        // Allowing state loss lets the add go through even after the host's state was saved.
        ft.commitAllowingStateLoss()
    }

    // Cancel at any state
    fun cancel() {
        // Stamping the time also blocks a delayed add that is still pending.
        mStopMillisecond = System.currentTimeMillis()
        // Probably created
        if (startedShowing) {
            // A null progress bar means onCreateView has not yet run for the added fragment.
            if (mProgressBar != null) {
                cancelWhenShowing()
            } else { // otherwise
                cancelWhenNotShowing()
            }
        }
    }

    // Set the message from the given arguments
    fun setAllArguments(args: Bundle) {
        progressText?.text = args.getString("dialog_message")
    }

    private fun cancelWhenShowing() {
        // Shown at t=0 and cancelled at t=180, which is before 250, so dismissal waits another 100
        // ms.
        if (mStopMillisecond < mStartMillisecond + DELAY_MILLISECOND + SHOW_MIN_MILLISECOND) {
            Handler().postDelayed({
                dismissAllowingStateLoss()
            }, SHOW_MIN_MILLISECOND.toLong())
        } else {
            dismissAllowingStateLoss()
        }
    }

    private fun cancelWhenNotShowing() {
        // The view was not created yet, so dismissal is posted 150 ms later instead of running at
        // once.
        Handler().postDelayed({ dismissAllowingStateLoss() }, DELAY_MILLISECOND.toLong())
    }
}
