/*
 * Passes a WebView's loading progress (0 to 100) to a listener, then lets WebChromeClient handle
 * it as usual.
 */
package helper

import android.webkit.WebChromeClient
import android.webkit.WebView

class MyWebChromeClient(private val mListener: ProgressListener) : WebChromeClient() {

    interface ProgressListener{
        fun onUpdateProgress(progressValue: Int)
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        mListener.onUpdateProgress(newProgress)
        super.onProgressChanged(view, newProgress)
    }

}
