/*
 * Robolectric tests of badge counts and push messages, as handled by MainActivity and
 * MyFirebaseMessagingService. Before each test a receiver for the badge action is registered and
 * the activity is started. Badge updates are read from the broadcasts the application sent, and
 * what the page was told is read from the WebView's last evaluated script. A push message is
 * delivered by calling onMessageReceived on a newly created service.
 */
package com.dratenia

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.IntentFilter
import android.webkit.WebView

import com.dratenia.notifications.MyFirebaseMessagingService
import com.dratenia.notifications.NotificationsHelper
import com.google.firebase.messaging.RemoteMessage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushMessageTest {
	private val app = RuntimeEnvironment.getApplication()
	private val notifications = app.getSystemService(NotificationManager::class.java)
	private lateinit var activity: MainActivity

	@Before
	fun startWithALauncherThatShowsBadges() {
		// This registers a receiver in this package for the badge action, so the package manager
		// reports that something handles it.
		val launcher = ComponentName(app.packageName, "BadgeReceiver")
		shadowOf(app.packageManager).addReceiverIfNotPresent(launcher)
		shadowOf(app.packageManager).addIntentFilterForReceiver(launcher, IntentFilter(BADGE_ACTION))
		activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
	}

	/**
	 * These are the counts of every badge broadcast in the order sent; -1 would mark a broadcast
	 * without the count extra.
	 */
	private fun badgeCounts() = shadowOf(app).broadcastIntents.filter { it.action == BADGE_ACTION }.map { it.getIntExtra("badge_count", -1) }

	private fun pageScript() = shadowOf(activity.findViewById<WebView>(R.id.web_view)).lastEvaluatedJavascript

	/**
	 * Each message goes to a newly created service, built with create() so that its onCreate has
	 * run.
	 */
	private fun receive(data: Map<String, String>) =
			Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(data))

	@Test
	fun pageSetsAndClearsTheBadge() {
		notifications.notify(1, Notification.Builder(app, NotificationsHelper.CHANNEL_ID).setSmallIcon(R.mipmap.ic_stat_notify).build())
		// Setting the badge to 7 and then removing it gives broadcasts of 7 and then 0, and
		// removing it also clears posted notifications.
		activity.updateBadgeCount(7)
		activity.removeBadge()
		assertEquals(listOf(7, 0), badgeCounts())
		assertTrue(shadowOf(notifications).allNotifications.isEmpty())
	}

	@Test
	fun pushMessageNotifiesSetsTheBadgeAndTellsThePage() {
		receive(mapOf("title" to "New match", "pyt" to "https://site.example/m/1"))
		val notification = shadowOf(notifications).allNotifications.single()
		assertEquals("New match", notification.extras.getString(Notification.EXTRA_TITLE))
		// Tapping the notification must open MainActivity with the message's pyt as an extra.
		val tap = shadowOf(notification.contentIntent).savedIntent
		assertEquals(MainActivity::class.java.name, tap.component!!.className)
		assertEquals("https://site.example/m/1", tap.getStringExtra("pyt"))
		// A single received message sets the badge to 1.
		assertEquals(listOf(1), badgeCounts())
		// The URL reaches onNotificationReceived as a JSON string, with each slash escaped as a
		// backslash and a slash.
		assertTrue(pageScript().contains("onNotificationReceived(\"https:\\/\\/site.example\\/m\\/1\")"))
	}

	@Test
	fun pushMessageWithoutPageStillNotifiesButTellsThePageNothing() {
		// The script recorded before the message must be unchanged afterwards, which shows that no
		// call reached the page.
		val before = pageScript()
		receive(mapOf("title" to "Hello"))
		assertEquals("Hello", shadowOf(notifications).allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
		assertEquals(before, pageScript())
	}

	companion object {
		private const val BADGE_ACTION = "android.intent.action.BADGE_COUNT_UPDATE"
	}
}
