package com.ad.core.companion.internal

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView

/** The web view that shows iframe and HTML companions. */
@SuppressLint("SetJavaScriptEnabled")
internal class CompanionWebView(context: Context, client: CompanionWebClient) : WebView(context) {
    init {
        webViewClient = client
        // HTML and iframe companions are web content that usually needs scripts
        settings.javaScriptEnabled = true
    }
}
