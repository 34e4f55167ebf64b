/*
 * Checks that MultiBroadcastReceiver is declared as not exported. It then sends one explicit
 * broadcast to it and checks that the broadcast is recorded and starts no activity or service.
 */
package com.quavevex.tillionpanel.full

import android.content.ComponentName
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MultiBroadcastReceiverTest {
    @Test
    fun registeredReceiverTakesABroadcastAndDoesNothing() {
        val app = RuntimeEnvironment.getApplication()
        val component = ComponentName(app, MultiBroadcastReceiver::class.java)
        val info = app.packageManager.getReceiverInfo(component, 0)
        assertFalse(info.exported)

        // setComponent makes the broadcast explicit, so its action need not match any intent
        // filter.
        app.sendBroadcast(Intent("any.action").setComponent(component))
        ShadowLooper.idleMainLooper()
        // Exactly one broadcast must be recorded, and it must be addressed to the receiver.
        assertEquals(listOf(component), shadowOf(app).broadcastIntents.map { it.component })
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(shadowOf(app).nextStartedService)
    }
}
