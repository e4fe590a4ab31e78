// Stand-in for Firebase's instance ID: the push token is made on the device once and stays the
// same for the process.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task

import java.util.UUID

class InstanceIdResult(val token: String)

class FirebaseInstanceId private constructor() {

	val instanceId: Task<InstanceIdResult> = Task(InstanceIdResult(TOKEN))

	companion object {
		// Unlike Firebase's persisted token, this is a random UUID made fresh for each process.
		private val TOKEN = UUID.randomUUID().toString()
		private val INSTANCE = FirebaseInstanceId()

		@JvmStatic
		fun getInstance(): FirebaseInstanceId = INSTANCE
	}
}
