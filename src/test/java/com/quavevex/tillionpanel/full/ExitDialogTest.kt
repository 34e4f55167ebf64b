/*
 * Drives Back on MainActivity. While the WebView has history, Back goes back in it; otherwise it
 * shows AdpopcornNativeAdDialogFragment with a native ad and Cancel and Exit buttons. The back
 * helper presses Back, drains the main looper and binds the single fragment's view, and every
 * dialog check goes through it. JUnit makes a new instance for each test, so each test gets a
 * freshly built activity.
 */
package com.quavevex.tillionpanel.full

import android.os.Looper
import android.util.Log
import android.webkit.WebView
import android.widget.TextView
import androidx.core.view.children
import com.quavevex.tillionpanel.full.databinding.FragmentAdpopcornDialogBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubdata.StubAds

@RunWith(RobolectricTestRunner::class)
class ExitDialogTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Presses Back; returns the exit dialog's views, or null when no dialog is up. */
    private fun back(): FragmentAdpopcornDialogBinding? {
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        // singleOrNull gives null when the manager holds no fragment or more than one, so two
        // stacked dialogs would read as none. A single fragment of another type makes the cast
        // throw.
        val dialog = activity.supportFragmentManager.fragments.singleOrNull() as AdpopcornNativeAdDialogFragment?
        return dialog?.let { assertTrue(it.dialog!!.isShowing); FragmentAdpopcornDialogBinding.bind(it.requireView()) }
    }

    private fun click(button: android.view.View) {
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reads the text of each child of the ad container, in order. Each child must be a TextView or
     * the cast throws.
     */
    private fun shownTexts(binding: FragmentAdpopcornDialogBinding) =
        binding.gfpNativeSimpleAd.children.map { (it as TextView).text.toString() }.toList()

    @Test
    fun backGoesBackInTheWebViewThenShowsTheExitDialogWithItsAd() {
        val webView = activity.findViewById<WebView>(R.id.webView)!!
        // With two history entries, the first Back must return to BASE_URL without a dialog. The
        // second finds no history and shows the dialog.
        shadowOf(webView).pushEntryToHistory(BuildConfig.BASE_URL)
        shadowOf(webView).pushEntryToHistory(BuildConfig.BASE_URL + "/poll")
        assertEquals(null, back())
        assertEquals(BuildConfig.BASE_URL, webView.url)

        val binding = back()!!
        // The dialog must show the first ad for the placement id: its title, then its description.
        val ad = StubAds.forId(activity.getString(R.string.adpopcorn_native_ad_placement_id)).first()
        assertEquals(listOf(ad.title, ad.description), shownTexts(binding))
    }

    @Test
    fun cancelDismissesAndExitFinishes() {
        // Cancel must remove the fragment and leave the activity running. A second Back then shows
        // a new dialog for Exit.
        click(back()!!.btnCancel)
        assertTrue(activity.supportFragmentManager.fragments.isEmpty())
        assertFalse(activity.isFinishing)

        click(back()!!.btnExit)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun noFillLeavesTheDialogUpWithWorkingButtons() {
        val id = activity.getString(R.string.adpopcorn_native_ad_placement_id)
        // The placement's entry is removed from the shared StubAds.data JSON, so the ad request
        // finds nothing. The finally block puts it back so other tests still see it.
        val ads = StubAds.data.getJSONObject("ads")
        val saved = ads.remove(id)
        try {
            val binding = back()!!
            assertEquals(emptyList<String>(), shownTexts(binding))
            // The empty result must be logged as an error under the AdPopcornSSPNativeAd tag, with
            // the placement id in the message.
            assertTrue(ShadowLog.getLogsForTag("AdPopcornSSPNativeAd").any { it.type == Log.ERROR && id in it.msg })
            click(binding.btnCancel)
            assertTrue(activity.supportFragmentManager.fragments.isEmpty())
            click(back()!!.btnExit)
            assertTrue(activity.isFinishing)
        } finally {
            ads.put(id, saved)
        }
    }
}
