/*
 * Follows Pop from the feed to its own screen. With overlay drawing allowed, the feed's Turn on
 * Pop button must start CustomControlService. That service's foreground notification must use the
 * custom layout and the app icon, and its content intent opens PopFeedActivity. The test then
 * checks the reward total, the menu labels, and how the menu buttons behave when the app's process
 * is in the foreground and when it is marked cached.
 */
package com.quavevex.tillionpanel.full

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.quavevex.tillionpanel.full.zenvitec.CustomControlService
import com.zenvitec.buzzad.benefit.pop.presentation.PopFeedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class PopTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Depth-first search of the view tree for a Button whose text equals the given string. Returns
     * the first match, or null.
     */
    private fun View.find(text: String): View? = when {
        this is Button && this.text == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    @Test
    fun optInRunsTheForegroundPopWhoseNotificationOpensThePopFeed() {
        // Overlay drawing is allowed first, so that the click leads to the service start checked
        // below.
        ShadowSettings.setCanDrawOverlays(true)
        val feed = Robolectric.buildActivity(FeedActivity::class.java).setup().get()
        feed.window.decorView.find("Turn on Pop")!!.performClick()

        val serviceIntent = shadowOf(app).nextStartedService
        assertEquals(CustomControlService::class.java.name, serviceIntent.component!!.className)
        // The service is built from the recorded intent and given one start command. It must then
        // be in the foreground with a notification.
        val service = Robolectric.buildService(CustomControlService::class.java, serviceIntent).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertFalse(shadowOf(service).isForegroundStopped)
        assertEquals(R.layout.view_custom_notification, notification.contentView.layoutId)
        assertEquals(R.drawable.ic_launcher, notification.smallIcon.resId)

        // savedIntent is the intent wrapped in the notification's PendingIntent. Launching it
        // builds the Pop feed screen.
        val popIntent = shadowOf(notification.contentIntent).savedIntent
        val pop = Robolectric.buildActivity(PopFeedActivity::class.java, popIntent).setup().get()
        assertEquals("1,234,567\uc6d0", pop.findViewById<TextView>(R.id.totalReward)!!.text.toString())
        assertEquals(
            listOf("Poll", "Survey", "Events"),
            listOf(R.id.textView31, R.id.textView32, R.id.textView33).map { pop.findViewById<TextView>(it)!!.text.toString() },
        )

        // The app's process is in the foreground: the button sends its link.
        pop.findViewById<View>(R.id.btn_attend)!!.performClick()
        assertEquals("dravolio://event/ingList", shadowOf(pop).nextStartedActivity.dataString)
        assertFalse(pop.isFinishing)

        // In the background: the screen finishes instead.
        val background = RunningAppProcessInfo(app.packageName, 1, arrayOf(app.packageName))
        background.importance = RunningAppProcessInfo.IMPORTANCE_CACHED
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(background))
        pop.findViewById<View>(R.id.btn_poll)!!.performClick()
        assertTrue(pop.isFinishing)
        // The btn_attend check already took its intent off the queue, so null here means btn_poll
        // started nothing.
        assertEquals(null, shadowOf(pop).nextStartedActivity)
    }
}
