/*
 * Handles incoming push messages and token refreshes. For each message it builds a notification
 * titled from the data payload, whose tap opens MainActivity carrying the pyt value. It posts that
 * under a fixed ID, sets the launcher badge, and posts a NotificationReceivedEvent on the default
 * EventBus when pyt is present. New tokens go to SendRegistrationTokenApiService, which sends them
 * only once it holds credentials.
 */
package com.dratenia.notifications

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.support.v4.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.dratenia.MainActivity
import com.dratenia.R
import com.dratenia.networking.SendRegistrationTokenApiService

import org.greenrobot.eventbus.EventBus

class MyFirebaseMessagingService : FirebaseMessagingService() {

	override fun onMessageReceived(remoteMessage: RemoteMessage) {
		super.onMessageReceived(remoteMessage)
		sendNotification(remoteMessage)
	}

	private fun sendNotification(remoteMessage: RemoteMessage) {
		val intent = Intent(this, MainActivity::class.java)
		// This is read from the data payload. If it is absent, the extra is null and no event is
		// posted.
		val pytParameter: String? = remoteMessage.data[NotificationsHelper.PYT_PARAMETER]
		intent.putExtra(NotificationsHelper.PYT_PARAMETER, pytParameter)
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras, so a tap opens MainActivity with the most recent message's pyt value.
		val pendingIntent = PendingIntent.getActivity(this,
				0,
				intent,
				PendingIntent.FLAG_UPDATE_CURRENT
		)

		val notificationBuilder = NotificationCompat.Builder(this, NotificationsHelper.CHANNEL_ID)
				.setContentTitle(remoteMessage.data[NotificationsHelper.TITLE_PARAMETER])
				.setAutoCancel(true)
				.setSmallIcon(R.mipmap.ic_stat_notify)
				.setColor(resources.getColor(R.color.colorAccent))
				.setContentIntent(pendingIntent)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)

		val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		// The fixed ID makes each new message replace the previous notification instead of
		// stacking.
		notificationManager.notify(GENERATED_NOTIFICATION_ID, notificationBuilder.build())
		// The badge is set to the fixed count of 1, however many messages have arrived.
		NotificationsHelper.setAppBadge(this)

		if (pytParameter != null) {
			// Only subscribers registered on the default EventBus at the moment of posting receive
			// it.
			EventBus.getDefault().post(NotificationReceivedEvent(pytParameter))
		}
	}

	override fun onNewToken(newToken: String) {
		super.onNewToken(newToken)

		SendRegistrationTokenApiService.sendRegistrationTokenToServer(newToken)
	}

	companion object {
		private const val GENERATED_NOTIFICATION_ID = 101
	}
}
