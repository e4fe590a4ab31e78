// Stand-in for Firebase Cloud Messaging's message: the data pairs that a push message carries.
package com.google.firebase.messaging

/**
 * Unlike Firebase's class, this is built directly from a data map.
 */
class RemoteMessage(val data: Map<String, String>)
