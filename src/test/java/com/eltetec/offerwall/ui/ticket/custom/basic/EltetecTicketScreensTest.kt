/*
 * Drives the ticket screens under Robolectric. The first test builds the main ticket activity,
 * checks its grid, then clicks each header button and a grid item, reading every launched intent
 * from the activity's shadow. The second test routes g3's static c() to a mock, so each case can
 * choose the term screen's text. Every click is read back at once through nextStartedActivity, so
 * each click and its read must stay paired and in order.
 */
package com.eltetec.offerwall.ui.ticket.custom.basic

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.eltetec.offerwall.R
import com.eltetec.offerwall.a.g3
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EltetecTicketScreensTest {

    @Test
    fun ticketScreenShowsTicketsInTwoColumnsAndItsButtonsOpenTheirScreens() {
        val activity = Robolectric.buildActivity(EltetecDefaultTicketActivity::class.java).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.eltetec_recycler)!!
        // The grid must have two columns and exactly three items. The click on position 1 below
        // needs at least two.
        assertEquals(2, (recycler.layoutManager as GridLayoutManager).spanCount)
        assertEquals(3, recycler.adapter!!.itemCount)

        val buttons = mapOf(
            R.id.eltetec_coupon_box to EltetecDefaultTicketCouponActivity::class.java,
            R.id.eltetec_contact to EltetecDefaultTicketHelpActivity::class.java,
            R.id.eltetec_history to EltetecDefaultTicketHistoryActivity::class.java,
            R.id.eltetec_menu to EltetecDefaultTicketMenuActivity::class.java,
        )
        // Each click is read at once through nextStartedActivity, which takes that intent off the
        // queue. A button that started nothing would give null and fail on component!!.
        for ((id, screen) in buttons) {
            activity.findViewById<View>(id)!!.performClick()
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }

        // RecyclerView creates no view holders until it is measured and laid out. Pending
        // main-looper work must also run before findViewHolderForAdapterPosition can return the
        // holder at position 1.
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1000, 2000)
        shadowOf(Looper.getMainLooper()).idle()
        recycler.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(EltetecDefaultTicketCouponDetailActivity::class.java.name, detail.component!!.className)
        // The item at position 1 must pass its title in the ticket_title extra.
        assertEquals("Movie ticket", detail.getStringExtra("ticket_title"))
    }

    @Test
    fun termScreenPassesOnlyItsCodeThroughAndGoesBackToTheTickets() {
        // g3.c() returns this mock only inside the use block, and the static mock closes when the
        // block ends. Each activity must therefore be built inside it.
        val store = Mockito.mock(g3::class.java)
        Mockito.mockStatic(g3::class.java).use { statics ->
            statics.`when`<g3> { g3.c() }.thenReturn(store)
            // Each pair is what store.j returns and what the term text must show. "911626" shows
            // as is, while "911627" and the empty string both show "910693".
            for ((held, shown) in listOf("911626" to "911626", "911627" to "910693", "" to "910693")) {
                Mockito.`when`(store.j(any())).thenReturn(held)
                val activity = Robolectric.buildActivity(EltetecDefaultTicketTermActivity::class.java).setup().get()
                assertEquals(shown, activity.findViewById<TextView>(R.id.eltetec_term_content)!!.text.toString())

                // In all three cases, OK must start the main ticket screen and finish the term
                // screen.
                activity.findViewById<View>(R.id.eltetec_term_ok)!!.performClick()
                val back = shadowOf(activity).nextStartedActivity
                assertEquals(EltetecDefaultTicketActivity::class.java.name, back.component!!.className)
                assertTrue(activity.isFinishing)
            }
        }
    }
}
