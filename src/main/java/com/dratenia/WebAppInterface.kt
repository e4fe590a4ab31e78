package com.dratenia

import android.webkit.JavascriptInterface

/**
 * This interface describes the javascript commands that are callable directly from the web site
 */
interface WebAppInterface {
    /**
     * Update the push notifications token on the Server
     *
     * @param bearerToken The token to use for authentication
     * @param apiUrl The URL through which we update the token on the server
     */
    @JavascriptInterface
    fun updatePushNotificationToken(bearerToken: String, apiUrl: String)

    /**
     * Dismiss all the notifications associated to our app and remove the badge number from our app.
     */
    @JavascriptInterface
    fun removeBadge()

    /**
     * Add a badge to the app on top of the notifications dismissal functionality.
     *
     * @param count The number to show on the badge
     */
    @JavascriptInterface
    fun updateBadgeCount(count: Int)

    /**
     * Remove the push notification token from the server so that push notifications are not delivered anymore to this phone.
     *
     * @param apiUrl The URL through which we remove the token from the server
     */
    @JavascriptInterface
    fun removePushNotificationToken(apiUrl: String)

}
