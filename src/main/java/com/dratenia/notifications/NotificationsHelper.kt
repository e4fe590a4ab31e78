/*
 * Holds notification helpers that keep no state. It provides the channel ID and data-payload keys
 * shared with the messaging service, creates the notification channel, and sets or clears the
 * launcher badge through ShortcutBadger. It can also cancel all of the app's shown notifications.
 */
package com.dratenia.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build

import me.leolin.shortcutbadger.ShortcutBadger

object NotificationsHelper {

	const val CHANNEL_ID: String = "com.playyourtalent.notifications"
	const val PYT_PARAMETER: String = "pyt"
	const val TITLE_PARAMETER: String = "title"

	/**
	 * Channels exist only from Android O (API 26); on older versions this does nothing.
	 */
	fun createNotificationChannel(notificationManager: NotificationManager) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			val importance = NotificationManager.IMPORTANCE_HIGH
			val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance).apply {
				description = CHANNEL_DESCRIPTION
				enableLights(true)
				lightColor = Color.RED
				enableVibration(true)
			}
			notificationManager.createNotificationChannel(channel)
		}
	}

	/**
	 * Always shows a count of 1, not the number of unread messages.
	 */
	fun setAppBadge(context: Context) {
		updateAppBadge(context, BADGE_COUNT)
	}

	fun removeAppBadge(context: Context) {
		ShortcutBadger.removeCount(context)
	}

	fun updateAppBadge(context: Context, count: Int) {
		ShortcutBadger.applyCount(context, count)
	}

	/**
	 * Cancels every notification this app has posted, but leaves the badge; removeAppBadge clears
	 * that separately.
	 */
	fun dismissAllNotifications(context: Context) {
		val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		notificationManager.cancelAll()
	}

	private const val CHANNEL_NAME = "Play Your Talent"
	private const val CHANNEL_DESCRIPTION = "Play Your Talent Notifications"
	private const val BADGE_COUNT = 1
}
