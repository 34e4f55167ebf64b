/*
 * Checks that FeedActivity hosts exactly one fragment in its container, still has exactly one
 * after recreation, and finishes from its back button.
 */
package com.quavevex.tillionpanel.full

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import com.zenvitec.buzzad.benefit.presentation.feed.R as FeedR

@RunWith(RobolectricTestRunner::class)
class FeedActivityTest {
    @Test
    fun showsTheBenefitHubOnceInItsContainerEvenAfterRecreationAndBackFinishes() {
        val controller = Robolectric.buildActivity(FeedActivity::class.java).setup()
        val hub = controller.get().supportFragmentManager.fragments.single()
        // The fragment's id comes from the feed library's R, while the container is looked up with
        // the app's R. Both must name the same view.
        assertEquals(FeedR.id.fragmentContainer, hub.id)
        assertSame(controller.get().findViewById<View>(R.id.fragmentContainer), hub.requireView().parent)

        // Recreation restores the fragment from saved state. A count of 1 afterwards shows it was
        // not added a second time.
        controller.recreate()
        val activity = controller.get()
        assertEquals(1, activity.supportFragmentManager.fragments.size)

        activity.findViewById<View>(R.id.back_button)!!.performClick()
        assertTrue(activity.isFinishing)
    }
}
