// Stand-in for Google Play services' Task: a result that is already there, handed to a listener on
// the activity's UI thread.
package com.google.android.gms.tasks

import android.app.Activity

fun interface OnSuccessListener<T> {
	fun onSuccess(result: T)
}

class Task<T>(private val result: T) {

	fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<in T>): Task<T> {
		// This runs at once when already on the UI thread, whereas Play services posts the
		// listener to run later.
		activity.runOnUiThread { listener.onSuccess(result) }
		return this
	}
}
