/*
 * Checks BuzzPermissionActivity's overlay permission flow through the PopPermissionCompleteEvent
 * it posts on RxBus. Each test subscribes in @Before, collecting every event's isGranted into
 * events, and disposes in @After. The start helper sets the overlay permission, then builds the
 * activity from getIntent. Four paths are checked for the events they post and for finishing:
 * granted at once, cancel, returning from settings without granting, and granting in settings.
 */
package com.zenvitec.buzzad.benefit.pop.permission

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import com.zenvitec.buzzad.benefit.pop.R
import com.zenvitec.buzzad.benefit.pop.eventbus.PopPermissionCompleteEvent
import com.zenvitec.lib.rxbus.RxBus
import io.reactivex.disposables.Disposable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BuzzPermissionActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Holds isGranted for each posted event, in arrival order. Each test expects an exact list, so
     * an extra post or a missing one fails.
     */
    private val events = mutableListOf<Boolean>()
    private lateinit var subscription: Disposable

    @Before
    fun listen() {
        subscription = RxBus.listen(PopPermissionCompleteEvent::class.java).subscribe { events += it.isGranted }
    }

    @After
    fun stopListening() = subscription.dispose()

    private fun start(granted: Boolean): ActivityController<BuzzPermissionActivity> {
        // setup runs the activity through create, start and resume, so the permission value must
        // be in place before the build.
        ShadowSettings.setCanDrawOverlays(granted)
        return Robolectric.buildActivity(
            BuzzPermissionActivity::class.java,
            BuzzPermissionActivity.getIntent(app, "pop-unit", R.string.zenvitec_pop_name),
        ).setup()
    }

    private fun click(button: Int) {
        // Clicks a button on the latest AlertDialog, then drains the main looper so work posted by
        // its handler runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun grantedAtOncePublishesGrantedAndFinishes() {
        val activity = start(granted = true).get()
        assertEquals(listOf(true), events)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cancelInTheDialogPublishesNotGranted() {
        val activity = start(granted = false).get()
        val dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(
            "To show Pop, Tillion Panel needs permission to display over other apps.",
            shadowOf(dialog).message.toString(),
        )
        // Continue is drawn in the app theme's colorPrimary, which reads on the white dialog.
        assertEquals(app.getColor(R.color.feed_toolbar), dialog.getButton(DialogInterface.BUTTON_POSITIVE).currentTextColor)
        click(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf(false), events)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun continueOpensSettingsAndComingBackWithoutTheResultPublishesNotGranted() {
        val controller = start(granted = false)
        // Continue must open the overlay settings screen without posting any event yet.
        click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        assertEquals(emptyList<Boolean>(), events)

        // Pausing and resuming stands for returning from settings. With the permission still
        // denied, the activity must post false and finish.
        controller.pause().resume()
        assertEquals(listOf(false), events)
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun grantingInSettingsBringsTheScreenBackWithTheResultAndPublishesGranted() {
        val controller = start(granted = false)
        click(DialogInterface.BUTTON_POSITIVE)
        // Takes the settings intent off the queue, so the next read gets whatever was started
        // after it.
        shadowOf(app).nextStartedActivity
        controller.pause()
        ShadowSettings.setCanDrawOverlays(true)
        // Within one second of looper time after the grant, the activity must start itself again;
        // the next read checks for that intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val back = shadowOf(app).nextStartedActivity
        assertEquals(BuzzPermissionActivity::class.java.name, back.component!!.className)
        // The returned intent is delivered through newIntent and the activity is resumed. This
        // path must post true and finish.
        controller.newIntent(back).resume()
        assertEquals(listOf(true), events)
        assertTrue(controller.get().isFinishing)
    }
}
