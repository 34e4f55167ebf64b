/*
 * Passes each incoming Firebase Cloud Messaging message and each refreshed registration token to
 * AdBrixRm after the base service has handled it.
 */
package com.quavevex.tillionpanel.full

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.igaworks.v2.core.AdBrixRm

class AppMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        AdBrixRm.onMessageReceived(
            applicationContext, message
        )
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        AdBrixRm.setRegistrationId(token)
    }
}
