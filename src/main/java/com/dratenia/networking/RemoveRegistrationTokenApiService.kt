/*
 * Sends a POST asking a server to drop this device's push registration token, with the work done
 * off the main thread. removeRegistrationTokenFromServer starts a SimpleAsyncTask. Its
 * doInBackground calls sendApiRequest, which builds a form-encoded body with buildRequestBody and
 * writes it over an HttpsURLConnection. Error status codes and exceptions go only to Crashlytics,
 * so the caller never learns the outcome. No state is kept between calls, and each call opens its
 * own connection.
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

object RemoveRegistrationTokenApiService {

	/**
	 * Returns at once; the request runs on an AsyncTask background thread, and no result or error
	 * reaches the caller.
	 */
	fun removeRegistrationTokenFromServer(apiUrl: String, registrationToken: String) {
		SimpleAsyncTask(apiUrl, registrationToken).execute()
	}

	/**
	 * Runs on the background thread. Any exception is logged and swallowed, including a malformed
	 * URL or a non-HTTPS URL that fails the cast.
	 */
	private fun sendApiRequest(apiUrl: String, registrationToken: String) {
		val requestBody: String = buildRequestBody(registrationToken)

		var outputStream: OutputStream? = null
		try {
			val url = URL(apiUrl)
			val urlConnection: HttpsURLConnection = url.openConnection() as HttpsURLConnection
			urlConnection.requestMethod = POST_METHOD
			urlConnection.doOutput = true
			urlConnection.useCaches = false
			urlConnection.readTimeout = TIMEOUT
			urlConnection.connectTimeout = TIMEOUT
			// Called after the common settings but before the output stream is requested, because
			// request properties can no longer be changed once the connection is opened.
			FlavorHelper.initUrlConnection(urlConnection)

			outputStream = BufferedOutputStream(urlConnection.outputStream)
			val outputWriter = BufferedWriter(OutputStreamWriter(outputStream, StandardCharsets.UTF_8))
			outputWriter.write(requestBody)
			outputWriter.flush()
			outputWriter.close()
			outputStream.close()

			urlConnection.connect()

			val responseCode = urlConnection.responseCode
			// Any code of 300 or more is logged, which covers redirects as well as 4xx and 5xx.
			// For example, 204 passes silently, while 301 logs "Server responded with 301".
			if (responseCode >= FIRST_UNSUCCESSFUL_RESPONSE_CODE) {
				Crashlytics.log("Server responded with $responseCode")
			}
		} catch (e: Exception) {
			outputStream?.close()
			Crashlytics.logException(e)
		}
	}

	/**
	 * The token is URL-encoded, so token "a:b" yields "mobileDeviceId=a%3Ab&deviceType=android".
	 */
	private fun buildRequestBody(registrationToken: String): String {
		return "mobileDeviceId=" +
				URLEncoder.encode(registrationToken, UTF8_ENCODING) +
				"&deviceType=android"
	}

	/**
	 * Has no onPostExecute, so nothing runs back on the main thread when the request ends.
	 */
	class SimpleAsyncTask(private val apiUrl: String,
						  private val registrationToken: String) : AsyncTask<Void, Void, Unit>() {
		override fun doInBackground(vararg args: Void?) {
			return sendApiRequest(apiUrl, registrationToken)
		}
	}

	private const val POST_METHOD = "POST"
	/**
	 * In milliseconds, used for both the connect and read timeouts, so each is 10 seconds.
	 */
	private const val TIMEOUT = 10000
	private const val UTF8_ENCODING = "UTF-8"
	private const val FIRST_UNSUCCESSFUL_RESPONSE_CODE = 300
}
