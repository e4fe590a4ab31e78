package com.dratenia

import android.webkit.SslErrorHandler

import javax.net.ssl.HttpsURLConnection

object FlavorHelper {
    const val DEFAULT_WEB_SITE_URL = "https://play.site.example"
    const val HOST = "site.example"

    /**
     * Cancelling means a page with any certificate error never loads in the WebView.
     */
    fun onReceivedSslError(handler: SslErrorHandler) {
        // Handle all SSL errors by canceling the loading of the page
        handler.cancel()
    }

    fun initUrlConnection(urlConnection: HttpsURLConnection) {
        // Do nothing
    }
}
