// Stand-in for Firebase Cloud Messaging's service (the push service is not here): a plain Android
// Service whose callbacks whoever plays the push service calls.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Unlike Firebase's class, nothing here receives push intents; the callbacks run only when called
 * directly.
 */
open class FirebaseMessagingService : Service() {

	open fun onMessageReceived(remoteMessage: RemoteMessage) {}

	open fun onNewToken(token: String) {}

	override fun onBind(intent: Intent?): IBinder? = null
}
