/*
 * Robolectric tests of how MainActivity and MyFirebaseMessagingService send the push token to a
 * server whose URL the page supplies. setUp makes a MockWebServer speak HTTPS with a certificate
 * that HttpsURLConnection trusts by default, runs AsyncTask work on the calling thread, starts the
 * activity and builds the expected form body from the instance ID token. Each test enqueues
 * replies, calls a token method with the server URL, then checks the recorded requests and the
 * entries logged under the Crashlytics tag.
 */
package com.dratenia

import com.dratenia.networking.SendRegistrationTokenApiService
import com.dratenia.notifications.MyFirebaseMessagingService
import com.google.firebase.iid.FirebaseInstanceId

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import javax.net.ssl.HttpsURLConnection

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPausedAsyncTask

/**
 * The token server is a local HTTPS server. AsyncTask runs its work at once, so each request has
 * been answered when the call returns.
 */
@RunWith(RobolectricTestRunner::class)
class PushTokenTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own server, which tearDown
	 * shuts down.
	 */
	private val server = MockWebServer()
	private lateinit var activity: MainActivity
	private lateinit var tokenBody: String

	@Before
	fun setUp() {
		// The certificate names the server's host so that hostname checks pass; it is both the
		// server's identity and the client's only trusted certificate.
		val certificate = HeldCertificate.Builder().addSubjectAlternativeName(server.hostName).build()
		server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
		// Setting the process-wide default factory lets HttpsURLConnection connections opened
		// without their own factory trust the local server.
		HttpsURLConnection.setDefaultSSLSocketFactory(
				HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory())
		ShadowPausedAsyncTask.overrideExecutor { it.run() }
		activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
		// The listener runs at once on the UI thread, so tokenBody is set before any test body
		// runs; the token is URL-encoded as it is in the request body.
		FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(activity) {
			tokenBody = "mobileDeviceId=" + URLEncoder.encode(it.token, "UTF-8") + "&deviceType=android"
		}
	}

	@After
	fun tearDown() {
		server.shutdown()
	}

	private fun apiUrl() = server.url("/token").toString()

	/** The request that has reached the server, or a failure when none has. */
	private fun takeRequest() = server.takeRequest(5, TimeUnit.SECONDS)!!

	/**
	 * An empty list means nothing was reported.
	 */
	private fun crashlyticsLog() = ShadowLog.getLogsForTag("Crashlytics")

	@Test
	fun pageRegistersTheTokenWithItsBearer() {
		// 299 is still a 2xx reply, so it counts as success and nothing is logged.
		server.enqueue(MockResponse().setResponseCode(299))
		activity.updatePushNotificationToken("bearer-1", apiUrl())
		val request = takeRequest()
		assertEquals("POST", request.method)
		assertEquals("Bearer bearer-1", request.getHeader("Authorization"))
		assertEquals(tokenBody, request.body.readUtf8())
		assertTrue(crashlyticsLog().isEmpty())
	}

	@Test
	fun pageRemovesTheTokenWithoutBearer() {
		// A default MockResponse replies with 200.
		server.enqueue(MockResponse())
		activity.removePushNotificationToken(apiUrl())
		val request = takeRequest()
		assertEquals("POST", request.method)
		// Removal sends the same body but no Authorization header.
		assertNull(request.getHeader("Authorization"))
		assertEquals(tokenBody, request.body.readUtf8())
	}

	@Test
	fun refusedRepliesAndUrlsThatAreNotHttpsAreLogged() {
		// 300 is the first code above the 2xx range, and it is logged with its number.
		server.enqueue(MockResponse().setResponseCode(300))
		activity.updatePushNotificationToken("bearer-1", apiUrl())
		assertEquals("Server responded with 300", crashlyticsLog().single().msg)

		server.enqueue(MockResponse().setResponseCode(404))
		activity.removePushNotificationToken(apiUrl())
		assertEquals("Server responded with 404", crashlyticsLog().last().msg)

		// A plain http URL gives a connection that is not an HttpsURLConnection, so a
		// ClassCastException is logged for both update and remove; the total of four shows each
		// failure was logged exactly once.
		activity.updatePushNotificationToken("bearer-1", "http://localhost/token")
		assertTrue(crashlyticsLog().last().throwable is ClassCastException)
		activity.removePushNotificationToken("http://localhost/token")
		assertTrue(crashlyticsLog().last().throwable is ClassCastException)
		assertEquals(4, crashlyticsLog().size)
	}

	@Test
	fun newTokenIsSentOnlyOnceThePageGaveBearerAndUrl() {
		for (name in listOf("bearerToken", "apiUrl")) {
			// The service's stored bearer and URL are static fields, hence the null receiver;
			// clearing them starts the test as if the page had given neither.
			SendRegistrationTokenApiService::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
		}
		val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
		// Without a bearer and a URL, a new token sends nothing.
		service.onNewToken("new-token-1")
		assertEquals(0, server.requestCount)

		// One reply is for the page's registration and one is for the resend of the new token.
		server.enqueue(MockResponse())
		server.enqueue(MockResponse())
		activity.updatePushNotificationToken("bearer-2", apiUrl())
		// The new token contains ':' and '+', which the form body must encode as %3A and %2B.
		service.onNewToken("new:token+2")
		// The first request still carries the instance ID token; the second reuses the page's
		// bearer with the new token.
		assertEquals(tokenBody, takeRequest().body.readUtf8())
		val resent = takeRequest()
		assertEquals("Bearer bearer-2", resent.getHeader("Authorization"))
		assertEquals("mobileDeviceId=new%3Atoken%2B2&deviceType=android", resent.body.readUtf8())
	}
}
