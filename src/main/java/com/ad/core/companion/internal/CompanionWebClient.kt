/*
 * Forwards WebView page events for a companion ad to a weakly held callback and takes over every
 * navigation instead of letting the WebView load it. The pageFinished and redirectPending flags
 * suppress the finished notice for a load interrupted by a redirect: a URL override arriving
 * before the page finishes sets redirectPending, and the next onPageFinished only clears it
 * instead of reporting.
 */
package com.ad.core.companion.internal

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.obleno.obfuscated.logging.Logger
import java.lang.ref.WeakReference

internal class CompanionWebClient : WebViewClient() {

    private var redirectPending: Boolean = false

    private var pageFinished: Boolean = true

    private var callback: WeakReference<WebClientCallback?>? = null

    fun setCallback(callback: WeakReference<WebClientCallback?>?) {
        this.callback = callback
    }

    override fun onPageFinished(view: WebView, url: String?) {
        if (!redirectPending) {
            pageFinished = true
            callback?.get()?.onPageLoadFinished()
        } else {
            redirectPending = false
        }
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        pageFinished = false
        callback?.get()?.onPageLoadStarted()
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        callback?.get()?.onLoadError(error)
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        val msg = if (detail.didCrash()) {
            "WebView rendering process crashed!"
        } else {
            "System killed the WebView rendering process to reclaim memory. Recreating..., "
        }
        Logger.log("AdCompanionWebClient", msg)
        callback?.get()?.onRenderProcessGone(detail.didCrash())
        // Returning true tells the WebView the loss was handled so the app process is not killed;
        // the callback learns whether it was a crash.
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        if (!pageFinished) {
            redirectPending = true
        }
        pageFinished = false
        callback?.get()?.onUrlOverride(request.url)
        // Returning true cancels the WebView's own navigation, so the URL only reaches the
        // callback.
        return true
    }

    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (!pageFinished) {
            redirectPending = true
        }
        pageFinished = false
        url?.let { callback?.get()?.onUrlOverride(Uri.parse(it)) }
        return true
    }

    interface WebClientCallback {
        fun onPageLoadFinished()
        fun onUrlOverride(uri: Uri)
        fun onLoadError(error: WebResourceError?)
        fun onRenderProcessGone(crashed: Boolean)
        fun onPageLoadStarted()
    }
}
