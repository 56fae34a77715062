package com.ad.core.companion.internal

import android.content.Context
import android.webkit.WebView

/** The web view that shows iframe and HTML companions. */
internal class CompanionWebView(context: Context, client: CompanionWebClient) : WebView(context) {
    init {
        webViewClient = client
    }
}
