// Stand-in for the AdBrix Remaster SDK's AdBrixRm: keeps the push registration id and the last push message's data.
package com.igaworks.v2.core

import android.content.Context
import com.google.firebase.messaging.RemoteMessage

object AdBrixRm {
    var registrationId: String? = null
        private set
    var messageData: Map<String, String> = emptyMap()
        private set

    @JvmStatic
    fun setRegistrationId(id: String) { registrationId = id }

    @JvmStatic
    fun onMessageReceived(context: Context, message: RemoteMessage) { messageData = message.data }
}
