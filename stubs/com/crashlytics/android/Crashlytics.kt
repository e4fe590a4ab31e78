// Stand-in for the Crashlytics crash reporting kit (its service is not here): what would be
// reported is written to android.util.Log under the tag "Crashlytics".
package com.crashlytics.android

import android.util.Log

import io.fabric.sdk.android.Kit

class Crashlytics : Kit() {

	companion object {
		private const val TAG = "Crashlytics"

		@JvmStatic
		fun log(message: String) {
			Log.i(TAG, message)
		}

		@JvmStatic
		fun logException(throwable: Throwable) {
			// Unlike Crashlytics, which records a non-fatal report to send, this only writes the
			// throwable to the log.
			Log.e(TAG, throwable.toString(), throwable)
		}
	}
}
