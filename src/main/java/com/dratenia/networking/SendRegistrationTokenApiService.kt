/*
 * Posts the device's push registration token to a server with a bearer Authorization header, on an
 * AsyncTask background thread. The two entry points write shared state held in the object. The
 * three-argument call stores the bearer token, URL and registration token, while the one-argument
 * call only replaces the registration token. tryToSendRegistrationTokenToServer sends only when
 * all three are non-null. A token that arrives before the credentials is therefore held and sent
 * when the three-argument call later runs. Later one-argument calls reuse the last stored bearer
 * token and URL.
 */
package com.dratenia.networking

import android.os.AsyncTask

import com.crashlytics.android.Crashlytics
import com.dratenia.FlavorHelper

import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import javax.net.ssl.HttpsURLConnection

object SendRegistrationTokenApiService {

	/**
	 * If the bearer token and URL haven't been stored yet, nothing is sent and the token just
	 * waits in the field.
	 */
	fun sendRegistrationTokenToServer(registrationToken: String) {
		this.registrationToken = registrationToken
		tryToSendRegistrationTokenToServer()
	}

	fun sendRegistrationTokenToServer(bearerToken: String, apiUrl: String, registrationToken: String) {
		this.bearerToken = bearerToken
		this.apiUrl = apiUrl
		this.registrationToken = registrationToken
		tryToSendRegistrationTokenToServer()
	}

	/**
	 * The fields are copied to locals so the null check can smart-cast them; Kotlin won't
	 * smart-cast mutable properties.
	 */
	private fun tryToSendRegistrationTokenToServer() {
		val bearerToken = this.bearerToken
		val apiUrl = this.apiUrl
		val registrationToken = this.registrationToken

		if (bearerToken != null && apiUrl != null && registrationToken != null) {
			// Every call that passes the check starts a new task, so repeated calls send repeated
			// requests.
			SimpleAsyncTask(bearerToken, apiUrl, registrationToken).execute()
		}
	}

	private fun sendApiRequest(bearerToken: String, apiUrl: String, registrationToken: String) {
		val requestBody: String = buildRequestBody(registrationToken)

		var outputStream: OutputStream? = null
		try {
			val url = URL(apiUrl)
			val urlConnection: HttpsURLConnection = url.openConnection() as HttpsURLConnection
			urlConnection.requestMethod = POST_METHOD
			// The value is "Bearer " followed by the stored token, for example "Bearer abc".
			urlConnection.setRequestProperty(AUTHORIZATION_HEADER, "Bearer $bearerToken")
			urlConnection.doOutput = true
			urlConnection.useCaches = false
			urlConnection.readTimeout = TIMEOUT
			urlConnection.connectTimeout = TIMEOUT
			FlavorHelper.initUrlConnection(urlConnection)

			outputStream = BufferedOutputStream(urlConnection.outputStream)
			val outputWriter = BufferedWriter(OutputStreamWriter(outputStream, StandardCharsets.UTF_8))
			outputWriter.write(requestBody)
			outputWriter.flush()
			outputWriter.close()
			outputStream.close()

			urlConnection.connect()

			val responseCode = urlConnection.responseCode
			// As in the removal service, any status of 300 or more, redirects included, is logged
			// but not retried.
			if (responseCode >= FIRST_UNSUCCESSFUL_RESPONSE_CODE) {
				Crashlytics.log("Server responded with $responseCode")
			}
		} catch (e: Exception) {
			outputStream?.close()
			Crashlytics.logException(e)
		}
	}

	private fun buildRequestBody(registrationToken: String): String {
		return "mobileDeviceId=" +
				URLEncoder.encode(registrationToken, UTF8_ENCODING) +
				"&deviceType=android"
	}

	class SimpleAsyncTask(private val bearerToken: String,
						  private val apiUrl: String,
						  private val registrationToken: String) : AsyncTask<Void, Void, Unit>() {
		override fun doInBackground(vararg args: Void?) {
			return sendApiRequest(bearerToken, apiUrl, registrationToken)
		}
	}

	private const val AUTHORIZATION_HEADER = "Authorization"
	private const val POST_METHOD = "POST"
	private const val TIMEOUT = 10000
	private const val UTF8_ENCODING = "UTF-8"
	private const val FIRST_UNSUCCESSFUL_RESPONSE_CODE = 300

	/**
	 * These start as null, are set only by the two entry points and are never cleared. Once all
	 * three are set, every later call sends.
	 */
	private var bearerToken: String? = null
	private var apiUrl: String? = null
	private var registrationToken: String? = null
}
