/*
 * Checks that the manifest routes the Firebase MESSAGING_EVENT action to AppMessagingService. It
 * then builds the service directly, feeds it a token and a data message, and reads both back from
 * AdBrixRm.
 */
package com.quavevex.tillionpanel.full

import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.igaworks.v2.core.AdBrixRm
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppMessagingServiceTest {
    @Test
    fun messagingEventServiceHandsTokenAndMessageToAdBrix() {
        val app = RuntimeEnvironment.getApplication()
        val event = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        // single() fails if no service in the package answers the action, or if more than one
        // does.
        val resolved = app.packageManager.queryIntentServices(event, 0).single().serviceInfo.name
        assertEquals(AppMessagingService::class.java.name, resolved)

        val service = Robolectric.buildService(AppMessagingService::class.java).create().get()
        service.onNewToken("token-1")
        // The two bundle entries must arrive in AdBrixRm.messageData as a map with the same keys
        // and values.
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("campaign", "spring")
            putString("deeplink", "dravolio://poll")
        }))
        assertEquals("token-1", AdBrixRm.registrationId)
        assertEquals(mapOf("campaign" to "spring", "deeplink" to "dravolio://poll"), AdBrixRm.messageData)
    }
}
