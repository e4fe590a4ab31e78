package com.dratenia

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.google.firebase.iid.FirebaseInstanceId
import com.dratenia.networking.RemoveRegistrationTokenApiService
import com.dratenia.networking.SendRegistrationTokenApiService
import com.dratenia.notifications.NotificationReceivedEvent
import com.dratenia.notifications.NotificationsHelper
import com.dratenia.utils.TransitionHelper

import io.fabric.sdk.android.Fabric

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class MainActivity : AppCompatActivity(), WebAppInterface {
    var firstStart = true

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that it applies to every view inflated
        // afterwards.
        setTheme(R.style.AppTheme)

        super.onCreate(savedInstanceState)

        // Crash reporting starts before the rest of the setup, so crashes in that setup are
        // reported too.
        Fabric.with(this, Crashlytics())

        setContentView(R.layout.activity_main)
        supportActionBar?.hide()

        createNotificationChannel()
        rotateLogo()
        setupWebView()
        loadWebSite()

        // Register for EventBus events
        // Stays registered until onDestroy, so notification events reach the page even while the
        // activity is in the background.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun createNotificationChannel() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        NotificationsHelper.createNotificationChannel(notificationManager)
    }

    private fun rotateLogo() {
        val rotate = AnimationUtils.loadAnimation(this, R.anim.rotate)
        // Keeps the logo at its final rotation until hideSplashScreen clears the animation.
        rotate.fillAfter = true
        val logoImage = findViewById<ImageView>(R.id.logo_image)
        logoImage.startAnimation(rotate)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        // Enable JavaScript and DOM storage
        val webViewSettings = findViewById<WebView>(R.id.web_view).settings
        webViewSettings.javaScriptEnabled = true
        webViewSettings.javaScriptCanOpenWindowsAutomatically = true
        webViewSettings.domStorageEnabled = true

        // Disable cache
        webViewSettings.setAppCacheEnabled(false)
        webViewSettings.cacheMode = WebSettings.LOAD_NO_CACHE

        // Disable zooming
        webViewSettings.setSupportZoom(false)
        webViewSettings.builtInZoomControls = false

        // Set my own WebView client, to keep links of the site inside the web view
        findViewById<WebView>(R.id.web_view).webViewClient = MyWebViewClient()

        // To allow the WebAppInterface to interact with the Javascript running inside the WebView
        findViewById<WebView>(R.id.web_view).addJavascriptInterface(this, ANDROID_INTERFACE)

        // For alert boxes to work in the web site
        findViewById<WebView>(R.id.web_view).webChromeClient = WebChromeClient()

        // Do not open site if internet is not working
        if (!isConnected()) {
            findViewById<WebView>(R.id.web_view).visibility = View.GONE
            findViewById<Button>(R.id.retry_button).visibility = View.VISIBLE
            findViewById<TextView>(R.id.no_internet_error).visibility = View.VISIBLE
        }
    }

    // Loads the website depending on if we came with deep link for notifications or always start with the default route
    private fun loadWebSite() {
        // The "pyt" extra holds the page to open after a notification is tapped. If it is missing
        // or not an accepted site URL, the default URL loads instead.
        if (intent.extras == null || !intent.hasExtra(NotificationsHelper.PYT_PARAMETER)) {
            loadDefaultWebSiteUrl()
        } else {
            // Load specific URL after clicking on notification
            val pytInfo = intent.getStringExtra(NotificationsHelper.PYT_PARAMETER)
            if (isWebSiteUrl(pytInfo)) {
                loadWebSiteUrl(pytInfo)
            } else {
                loadDefaultWebSiteUrl()
            }
            // Notifications are dismissed whether or not the extra was accepted.
            NotificationsHelper.dismissAllNotifications(this)
        }
    }

    private fun isWebSiteUrl(url: String?): Boolean {
        if (url == null) return false
        val uri = Uri.parse(url)
        val host = uri.host ?: return false
        return "https".equals(uri.scheme, ignoreCase = true) &&
                (host.equals(FlavorHelper.HOST, ignoreCase = true) ||
                        host.endsWith("." + FlavorHelper.HOST, ignoreCase = true))
    }

    private fun loadDefaultWebSiteUrl() {
        loadWebSiteUrl(FlavorHelper.DEFAULT_WEB_SITE_URL)
    }

    private fun loadWebSiteUrl(webSiteUrl: String) {
        findViewById<WebView>(R.id.web_view).loadUrl(webSiteUrl)
    }

    /**
     * JavaScript interface methods run on a WebView background thread, not the UI thread.
     */
    @JavascriptInterface
    override fun updatePushNotificationToken(bearerToken: String, apiUrl: String) {
        getRegistrationTokenAndSendItToServer(bearerToken, apiUrl)
    }

    @JavascriptInterface
    override fun removeBadge() {
        NotificationsHelper.dismissAllNotifications(this)
        NotificationsHelper.removeAppBadge(this)
    }

    @JavascriptInterface
    override fun updateBadgeCount(count: Int) {
        NotificationsHelper.updateAppBadge(this, count)
    }

    @JavascriptInterface
    override fun removePushNotificationToken(apiUrl: String) {
        // The listener is tied to this activity. If the token lookup fails, nothing is sent.
        FirebaseInstanceId.getInstance().instanceId
                .addOnSuccessListener(this) { instanceIdResult ->
                    val registrationToken = instanceIdResult.token
                    RemoveRegistrationTokenApiService.removeRegistrationTokenFromServer(apiUrl, registrationToken)
                }
    }

    /**
     * MAIN thread mode is required because WebView calls must run on the UI thread.
     * JSONObject.quote turns the payload into an escaped JavaScript string literal.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNotificationReceivedEvent(event: NotificationReceivedEvent) {
        // Passes the received notification to the website. We use EventBus for this.
        findViewById<WebView>(R.id.web_view).evaluateJavascript("window.angularComponentRef.zone.run(() => {window.angularComponentRef.onNotificationReceived(${JSONObject.quote(event.pyt)});})", null)
    }

    /**
     * onResume also runs after onCreate, so the page sees true once for each activity instance.
     */
    override fun onResume() {
        super.onResume()
        // Tell the web site that the app was resumed and whether this is the first start
        tellPageOfResume()
    }

    /**
     * The script gives "true" only once the page has been told; before the page and its component
     * reference exist it gives null, and firstStart stays set for the page load.
     */
    private fun tellPageOfResume() {
        findViewById<WebView>(R.id.web_view).evaluateJavascript("window.angularComponentRef.zone.run(() => {window.angularComponentRef.onAppResume($firstStart);}); true") { if (it == "true") firstStart = false }
    }

    private fun getRegistrationTokenAndSendItToServer(bearerToken: String, apiUrl: String) {
        FirebaseInstanceId.getInstance().instanceId
                .addOnSuccessListener(this) { instanceIdResult ->
                    val registrationToken = instanceIdResult.token
                    SendRegistrationTokenApiService.sendRegistrationTokenToServer(bearerToken, apiUrl, registrationToken)
                }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Check if the key event was the back button and if there's history
        if (keyCode == KeyEvent.KEYCODE_BACK && findViewById<WebView>(R.id.web_view).canGoBack()) {
            findViewById<WebView>(R.id.web_view).goBack()
            return true
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event)
    }

    private fun isConnected(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        // activeNetworkInfo is null when there is no active network.
        return networkInfo != null && networkInfo.isConnected
    }

    /**
     * The View parameter matches the signature of a layout onClick handler.
     */
    fun loadWebsite(view: View) {
        if (isConnected()) {
            findViewById<WebView>(R.id.web_view).visibility = View.VISIBLE
            findViewById<Button>(R.id.retry_button).visibility = View.GONE
            findViewById<TextView>(R.id.no_internet_error).visibility = View.GONE
            loadDefaultWebSiteUrl()
        } else {
            // The splash screen is hidden so that the offline state behind it becomes visible.
            hideSplashScreen()
            Toast.makeText(this, R.string.no_internet_error, Toast.LENGTH_LONG).show()
        }
    }

    private fun hideSplashScreen() {
        // Animate the hiding of the splash screen
        val viewParent = findViewById<RelativeLayout>(R.id.splash_layout).parent
        // The transition has to start before the visibility change so that the change is animated.
        TransitionHelper.beginDelayedTransition(viewParent as ViewGroup)
        findViewById<RelativeLayout>(R.id.splash_layout).visibility = View.GONE
        val logoImage = findViewById<ImageView>(R.id.logo_image)
        logoImage.clearAnimation()
    }

    private inner class MyWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // This runs after every page load. Once the splash screen is gone, later calls leave
            // it gone.
            hideSplashScreen()
            // The first onResume runs before the page exists, so the page hears of the first start once loaded.
            if (firstStart) tellPageOfResume()
        }

        /**
         * Returning true cancels the load, and returning false lets the WebView load the URL.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Do not load the web page if the Internet is not working
            if (!isConnected()) {
                hideSplashScreen()
                Toast.makeText(this@MainActivity, R.string.no_internet_error, Toast.LENGTH_LONG).show()
                return true
            }

            // Use webview to open website when user clicks link on web page.
            // Launch the user's default browser when the user clicks on a link that doesn't match our website URL.
            val uri = Uri.parse(url)

            // Only an exact host match stays in the WebView. A subdomain or a null host is opened
            // by another app.
            return if (uri.host == FlavorHelper.HOST) {
                // This is my web site, so do not override; let my WebView load the page
                false
            } else {
                // Otherwise, the link is not for a page on my site, so launch another Activity that handles URLs
                val intent = Intent(Intent.ACTION_VIEW, uri)
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // No installed app opens this link, so it is not followed.
                }
                true
            }
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            FlavorHelper.onReceivedSslError(handler)
        }
    }

    companion object {
        /**
         * Page JavaScript reaches this activity as window.android.
         */
        private const val ANDROID_INTERFACE = "android" // Used from the Angular site to access native Android methods
    }
}
