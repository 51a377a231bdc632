package net.obtavel.edustaff

import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import helper.MyWebChromeClient

import kotlinx.android.synthetic.main.activity_web_view.*

class WebViewActivity : AppCompatActivity(), MyWebChromeClient.ProgressListener {
    // Called by MyWebChromeClient; the bar is hidden at 100 here and also in onPageFinished,
    // whichever comes first.
    override fun onUpdateProgress(progressValue: Int) {

        progressBar.progress = progressValue
        if (progressValue == 100) {
            progressBar.visibility = View.GONE
        }
    }

    private var urlAttachment = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = ""

        toolbar.setNavigationOnClickListener {
            finish()
        }

        mWebView.settings.apply {
            builtInZoomControls = true
            displayZoomControls = false
            javaScriptEnabled = true
            loadsImagesAutomatically = true
            loadWithOverviewMode = true
            useWideViewPort = true
        }
        mWebView.webChromeClient = MyWebChromeClient(this)
        mWebView.webViewClient = object : WebViewClient() {
            // Every navigation, including tapped links, is loaded in this same WebView; returning
            // true tells the WebView that the load was handled here.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                view.loadUrl(request.url.toString())
                return true
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                progressBar.visibility = View.GONE
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                super.onReceivedSslError(view, handler, error)
            }
        }

        if (intent.hasExtra("attachment_link")) {
            urlAttachment = intent.getStringExtra("attachment_link")!!
        }
        if (intent.hasExtra("title")) {
            supportActionBar!!.title = intent.getStringExtra("title")
        }

        try {
            // The extension is read from the last path segment; with no '.' there it is empty. The
            // checks match substrings, so "docx" already satisfies "doc". For example,
            // "a/report.pdf" gives "pdf".
            val extension = urlAttachment.substringAfterLast('/').substringAfterLast('.', "")
            // Office documents and PDFs are shown through the Google Docs viewer
            if (extension.contains("doc") ||
                extension.contains("pdf") ||
                extension.contains("docx") ||
                extension.contains("pptx") ||
                extension.contains("ppt") ||
                extension.contains("xlsx") ||
                extension.contains("xls")
            ) {
                val url =
                    "https://docs.google.com/gview?embedded=true&url=" + urlAttachment.replace(" ".toRegex(), "%20")
                mWebView.loadUrl(url)
            } else {
                var url = urlAttachment
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://$url"
                }
                mWebView.loadUrl(url.replace(" ".toRegex(), "%20"))
            }
        } catch (e: Exception) {
            // Any exception while building the URL falls through to this fixed image URL.
            val url = "https://image.freepik.com/free-vector/geometric-background-with-text-of-coming-soon_1017-5069.jpg"

            mWebView.loadUrl(url)
        }
    }
}
