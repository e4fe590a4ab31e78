/*
 * Robolectric tests that drive MainActivity through its lifecycle and read back what it did to its
 * WebView's shadow. Each test builds a fresh activity with start() and then checks the last loaded
 * URL, the WebView settings, the clients and the visibility of the splash and error views. The
 * clients taken from the shadow are called directly to stand in for page events such as a finished
 * load, a link tap or an SSL error. Connectivity is faked by clearing the ConnectivityManager
 * shadow's active network.
 */
package com.dratenia

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.KeyEvent
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebView

import com.dratenia.notifications.NotificationsHelper

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
	/**
	 * The application and its system services are shared by the helpers; their shadows let a test
	 * drop the network and read posted notifications.
	 */
	private val app = RuntimeEnvironment.getApplication()
	private val connectivity = app.getSystemService(ConnectivityManager::class.java)
	private val notifications = app.getSystemService(NotificationManager::class.java)

	/**
	 * setup() runs create, start, postCreate, resume and visible, so the activity's startup work
	 * (first load, splash, page script calls) is done when this returns.
	 */
	private fun start(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

	private fun webView(activity: MainActivity) = activity.findViewById<WebView>(R.id.web_view)

	/**
	 * This is the URL the shadow recorded for the WebView's latest loadUrl call, not what a page
	 * actually shows.
	 */
	private fun loadedUrl(activity: MainActivity) = shadowOf(webView(activity)).lastLoadedUrl

	/**
	 * Starts a new activity whose intent carries pyt as an extra; a null pyt still puts the key,
	 * with a null value.
	 */
	private fun openedFromNotification(pyt: String?) =
			loadedUrl(start(Intent(app, MainActivity::class.java).putExtra("pyt", pyt)))

	/**
	 * The client must claim the URL by returning true, and the activity must start an ACTION_VIEW
	 * intent for exactly that URL; nextStartedActivity also takes it off the shadow's queue.
	 */
	private fun assertLinkOpensAnotherApp(activity: MainActivity, url: String) {
		val webView = webView(activity)
		assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url))
		val started = shadowOf(activity).nextStartedActivity
		assertEquals(Intent.ACTION_VIEW, started.action)
		assertEquals(url, started.dataString)
	}

	@Test
	fun startSetsUpTheWebViewLoadsTheSiteAndHidesTheSplashWhenThePageFinishes() {
		val activity = start()
		val webView = webView(activity)
		// Startup loads the default site, enables JavaScript and DOM storage, turns zoom off, adds
		// a JavaScript interface named android and a chrome client, and creates the notification
		// channel.
		assertEquals("https://play.site.example", loadedUrl(activity))
		assertTrue(webView.settings.javaScriptEnabled)
		assertTrue(webView.settings.domStorageEnabled)
		assertFalse(webView.settings.supportZoom())
		assertNotNull(shadowOf(webView).getJavascriptInterface("android"))
		assertNotNull(shadowOf(webView).webChromeClient)
		assertNotNull(notifications.getNotificationChannel(NotificationsHelper.CHANNEL_ID))
		// The splash stays visible and the logo keeps its animation until the page reports that it
		// has finished.
		val splash = activity.findViewById<View>(R.id.splash_layout)
		assertEquals(View.VISIBLE, splash.visibility)
		assertNotNull(activity.findViewById<View>(R.id.logo_image).animation)

		// Calling onPageFinished directly stands in for the page finishing, which must hide the
		// splash and clear the logo animation.
		shadowOf(webView).webViewClient.onPageFinished(webView, loadedUrl(activity))
		assertEquals(View.GONE, splash.visibility)
		assertNull(activity.findViewById<View>(R.id.logo_image).animation)
	}

	@Test
	fun offlineStartShowsRetryWhichLoadsTheSiteOnceOnline() {
		// The real network info is kept so it can be restored later; a null active network makes
		// the activity treat itself as offline.
		val network = connectivity.activeNetworkInfo
		shadowOf(connectivity).setActiveNetworkInfo(null)
		val activity = start()
		val retry = activity.findViewById<View>(R.id.retry_button)
		assertEquals(View.GONE, webView(activity).visibility)
		assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.no_internet_error).visibility)
		assertEquals(View.VISIBLE, retry.visibility)

		// A retry while still offline only shows the no-internet toast: the splash is gone and the
		// retry button stays.
		retry.performClick()
		assertEquals(app.getString(R.string.no_internet_error), ShadowToast.getTextOfLatestToast())
		assertEquals(View.GONE, activity.findViewById<View>(R.id.splash_layout).visibility)
		assertEquals(View.VISIBLE, retry.visibility)

		shadowOf(connectivity).setActiveNetworkInfo(network)
		// Loading about:blank first changes the recorded URL, so the next check proves the retry
		// loaded the site again and is not just reading the URL from startup.
		webView(activity).loadUrl("about:blank")
		retry.performClick()
		assertEquals("https://play.site.example", loadedUrl(activity))
		assertEquals(View.VISIBLE, webView(activity).visibility)
		assertEquals(View.GONE, retry.visibility)
		assertEquals(View.GONE, activity.findViewById<View>(R.id.no_internet_error).visibility)
	}

	@Test
	fun notificationOpensItsPageAndDismissesNotifications() {
		// A notification is posted first, so the test can check that opening from a notification
		// clears all of them.
		notifications.notify(1, Notification.Builder(app, NotificationsHelper.CHANNEL_ID).setSmallIcon(R.mipmap.ic_stat_notify).build())
		assertEquals("https://site.example/news/1", openedFromNotification("https://site.example/news/1"))
		assertTrue(shadowOf(notifications).allNotifications.isEmpty())
	}

	@Test
	fun onlyHttpsPagesOfTheSiteOrItsSubdomainsOpenFromANotification() {
		// The host is matched without regard to case, and a subdomain such as www is accepted.
		assertEquals("https://www.SITE.example/a", openedFromNotification("https://www.SITE.example/a"))
		// Each of these falls back to the default site: no extra, plain http, a host that only
		// ends with the site's name as text, and a host that only starts with it.
		for (pyt in listOf(null, "http://site.example/a", "https://othersite.example/a", "https://site.example.other/a")) {
			// pyt doubles as the failure message, so a failing case names itself.
			assertEquals(pyt, "https://play.site.example", openedFromNotification(pyt))
		}
	}

	@Test
	fun siteLinksStayOtherLinksOpenAnotherAppSslErrorsCancelAndBackGoesBack() {
		val activity = start()
		val webView = webView(activity)
		val client = shadowOf(webView).webViewClient
		// A link on the site itself stays in the WebView: the client returns false and no activity
		// starts.
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://site.example/page"))
		assertNull(shadowOf(activity).nextStartedActivity)
		assertLinkOpensAnotherApp(activity, "https://other.example/page")

		var cancelled = false
		// The handler only records cancel(), so the test can see that the client cancels the load
		// instead of going on.
		val handler = object : SslErrorHandler() {
			override fun cancel() {
				cancelled = true
			}
		}
		// This is an untrusted-certificate error for the site URL, with no certificate attached.
		client.onReceivedSslError(webView, handler, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, "https://site.example"))
		assertTrue(cancelled)

		val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
		// With history, Back is consumed and calls goBack once; without history the count stays at
		// 1, so the WebView does not go back.
		shadowOf(webView).setCanGoBack(true)
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
		assertEquals(1, shadowOf(webView).goBackInvocations)
		shadowOf(webView).setCanGoBack(false)
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
		assertEquals(1, shadowOf(webView).goBackInvocations)
	}

	@Test
	fun subdomainLinksOpenAnotherAppLinksNoAppOpensAndOfflineLinksAreCancelled() {
		val activity = start()
		// Unlike a link to the bare site, a link to a subdomain leaves the WebView for another
		// app.
		assertLinkOpensAnotherApp(activity, "https://www.site.example/page")

		val webView = webView(activity)
		val client = shadowOf(webView).webViewClient
		// checkActivities(true) makes startActivity throw when no activity resolves the intent, so
		// the client must still claim a scheme that no app handles without crashing.
		shadowOf(app).checkActivities(true)
		assertTrue(client.shouldOverrideUrlLoading(webView, "unknown:page"))

		// Offline, even a site link is claimed and nothing starts; only the no-internet toast
		// appears.
		shadowOf(connectivity).setActiveNetworkInfo(null)
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://site.example/page"))
		assertNull(shadowOf(activity).nextStartedActivity)
		assertEquals(app.getString(R.string.no_internet_error), ShadowToast.getTextOfLatestToast())
	}

	@Test
	fun pageIsToldOfEachResumeAndOfTheFirstStartOnceItHasLoaded() {
		// The controller is kept so that the activity can be paused and resumed later.
		val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
		val webView = webView(controller.get())
		val shadow = shadowOf(webView)
		// At startup the activity calls onAppResume(true) in the page; the value passed back to
		// the callback tells it whether the page received the call.
		assertTrue(shadow.lastEvaluatedJavascript.contains("onAppResume(true)"))
		// The page is not there yet, so the script gives null.
		shadow.lastEvaluatedJavascriptCallback.onReceiveValue("null")
		// An empty script call resets the recorded script and callback, so the next check passes
		// only if the activity calls onAppResume(true) again.
		webView.evaluateJavascript("", null)
		// After a null reply, the page finishing makes the activity repeat the first-start call.
		shadow.webViewClient.onPageFinished(webView, loadedUrl(controller.get()))
		assertTrue(shadow.lastEvaluatedJavascript.contains("onAppResume(true)"))
		// A true reply marks the first start as delivered, so later resumes send
		// onAppResume(false).
		shadow.lastEvaluatedJavascriptCallback.onReceiveValue("true")
		controller.pause().resume()
		assertTrue(shadow.lastEvaluatedJavascript.contains("onAppResume(false)"))
	}
}
