/*
 * Carries a received message's pyt value to EventBus subscribers.
 */
package com.dratenia.notifications

class NotificationReceivedEvent(val pyt: String)
