/*
 * Robolectric tests that start PermissionActivity from its intent and watch
 * PermissionCompleteEvent on RxBus. With two permissions, setup requests exactly that array and
 * publishes nothing. Feeding the request's own code and mixed results back in publishes one event
 * that pairs each permission, in order, with GRANTED or DENIED, and the activity then finishes. An
 * intent with no list, or with an empty list, finishes at once with no request and no event. Each
 * test subscribes before building the activity, so it sees anything published from setup on.
 */
package com.zenvitec.permission.internal

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import com.zenvitec.lib.rxbus.RxBus
import com.zenvitec.permission.GrantStatus
import com.zenvitec.permission.PermissionResult
import com.zenvitec.permission.internal.eventbus.PermissionCompleteEvent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun requestsTheListThenPublishesGrantedAndDeniedAndFinishes() {
        val events = RxBus.listen(PermissionCompleteEvent::class.java).test()
        val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val activity = Robolectric.buildActivity(
            PermissionActivity::class.java, PermissionActivity.getIntent(app, permissions)
        ).setup().get()

        // Robolectric's shadow records the last requestPermissions call, with its array and
        // request code.
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(permissions, request.requestedPermissions)
        events.assertNoValues()

        activity.onRequestPermissionsResult(
            request.requestCode, permissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED)
        )
        // assertValue also fails if more than one event arrived.
        events.assertValue(
            PermissionCompleteEvent(
                listOf(
                    PermissionResult(Manifest.permission.CAMERA, GrantStatus.GRANTED),
                    PermissionResult(Manifest.permission.RECORD_AUDIO, GrantStatus.DENIED)
                )
            )
        )
        assertTrue(activity.isFinishing)
        // Ends the RxBus subscription so it does not outlive the test.
        events.dispose()
    }

    @Test
    fun noListFinishesWithoutRequestOrEvent() {
        val events = RxBus.listen(PermissionCompleteEvent::class.java).test()
        for (intent in listOf(Intent(app, PermissionActivity::class.java), PermissionActivity.getIntent(app, arrayOf()))) {
            val activity = Robolectric.buildActivity(PermissionActivity::class.java, intent).setup().get()
            assertTrue(activity.isFinishing)
            assertTrue(shadowOf(activity).lastRequestedPermission == null)
        }
        events.assertNoValues()
        events.dispose()
    }
}
