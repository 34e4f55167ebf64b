/*
 * Two runnable walkthroughs that print instead of asserting. bridge resumes a FragmentActivity on
 * a ReactApplicationContext, takes ZenvitecModule from DravolioPackage, and calls it through
 * rejections and successes: a call before login, a login without an id, then hub pages,
 * interstitials, the native ad dialog and entry points. splashVideo gives the view manager a
 * playable file and a missing one and prints each one's events.
 */
package com.dravolio

import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.google.android.exoplayer2.ui.PlayerView
import com.quavevex.tillionpanel.full.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/**
 * The React Native example (README): does React Native's part only (a ReactApplicationContext with an
 * activity resumed on it, the package's modules and view managers) and calls ZenvitecModule as
 * JavaScript would, printing how each promise settled; then drives the splash video view through its
 * manager and prints the events that come back. Run by name only; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class])
class ReactNativeExample {
    @Test
    fun bridge() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val reactContext = ReactApplicationContext(activity.application)
        reactContext.onHostResume(activity)
        val modules = DravolioPackage().createNativeModules(reactContext)
        println("Native modules: ${modules.map { it.name }}")
        println("View managers:  ${DravolioPackage().createViewManagers(reactContext).map { it.name }}")
        val zenvitec = modules.single { it.name == "ZenvitecModule" } as ZenvitecModule

        // Each call gets a labelled RecordingPromise, and the main looper is idled so that work
        // the call posts, such as showing a dialog, runs before the next line; the label is the
        // call written as JavaScript.
        fun js(call: String, method: (Promise) -> Unit) {
            method(RecordingPromise("ZenvitecModule.$call"))
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Prints the message of the most recent AlertDialog, which is where the benefit hub's page
        // appears, the same way ZenvitecModuleTest reads it.
        fun hub() = println("  benefit hub shown at: ${shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message}")

        // This comes before any login, so it settles with the NOT_LOGGED_IN rejection that
        // ZenvitecModuleTest expects.
        js("showBenefitHub(\"HISTORY\")") { zenvitec.showBenefitHub("HISTORY", it) }
        js("login({})") { zenvitec.login(JavaOnlyMap(), it) }
        js("login({userId: 12345, gender: \"F\", birthYear: 1990})") {
            // Numbers arrive as doubles, as JavaScript numbers do; ZenvitecModuleTest shows them
            // reaching the SDK as userId "12345" and birthYear 1990.
            zenvitec.login(JavaOnlyMap.of("userId", 12345.0, "gender", "F", "birthYear", 1990.0), it)
        }
        js("login({userId: 12345})") { zenvitec.login(JavaOnlyMap.of("userId", 12345.0), it) }
        js("showBenefitHub(null)") { zenvitec.showBenefitHub(null, it) }.also { hub() }
        js("showBenefitHub(\"LUCKY_BOX\")") { zenvitec.showBenefitHub("LUCKY_BOX", it) }.also { hub() }
        js("showBenefitHub(\"SHOP\")") { zenvitec.showBenefitHub("SHOP", it) }

        // This unit fails to load, so the promise rejects with LOAD_ERROR and no CTA override is
        // left set.
        js("showInterstitial(\"NO_FILL_UNIT\", null, null)") { zenvitec.showInterstitial("NO_FILL_UNIT", null, null, it) }
        js("showInterstitial(\"$INTERSTITIAL\", \"DIALOG\", \"Play now\")") {
            zenvitec.showInterstitial(INTERSTITIAL, "DIALOG", "Play now", it)
        }
        // The DIALOG interstitial is still open, so this request resolves false under the
        // one-at-a-time rule that ZenvitecModuleTest checks.
        js("showInterstitial(\"$INTERSTITIAL\", \"BOTTOM_SHEET\", null)") {
            zenvitec.showInterstitial(INTERSTITIAL, "BOTTOM_SHEET", null, it)
        }
        // Closing the open interstitial's dialog clears the CTA override, so the next line prints
        // null.
        ShadowDialog.getLatestDialog().dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        println("  (interstitial closed; CTA override now ${DravolioBuzzCtaView.ctaTextOverride})")

        js("showNativeAdDialog(\"$NATIVE\", \"Open now\")") { zenvitec.showNativeAdDialog(NATIVE, "Open now", it) }
        // The dialog is found by the tag the module shows it under; requireView throws if the
        // fragment has no view yet.
        val dialog = activity.supportFragmentManager.findFragmentByTag("ZenvitecNativeAdDialog")!!.requireView()
        for (id in listOf(R.id.card_title_text, R.id.ad_title_text, R.id.ad_description_text, R.id.ad_cta_view)) {
            println("  ${dialog.resources.getResourceEntryName(id)}: ${dialog.findViewById<TextView>(id)!!.text}")
        }
        // A second dialog requested while one is shown resolves false and leaves the first
        // override in place.
        js("showNativeAdDialog(\"$NATIVE\", \"Other\")") { zenvitec.showNativeAdDialog(NATIVE, "Other", it) }
        dialog.findViewById<TextView>(R.id.ad_close_text)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        println("  (native ad dialog closed; CTA override now ${DravolioBuzzCtaView.ctaTextOverride})")

        js("loadEntryPoints()") { zenvitec.loadEntryPoints(it) }
        js("canShowEntryPoint(\"POPUP\")") { zenvitec.canShowEntryPoint("POPUP", it) }
        // SIDEBAR is not an entry point type, so it rejects with INVALID_TYPE; BANNER at
        // showEntryPoint below does the same.
        js("canShowEntryPoint(\"SIDEBAR\")") { zenvitec.canShowEntryPoint("SIDEBAR", it) }
        js("showEntryPoint(\"FAB\")") { zenvitec.showEntryPoint("FAB", it) }
        js("showEntryPoint(\"BANNER\")") { zenvitec.showEntryPoint("BANNER", it) }
        // Clicking an entry point opens the benefit hub, which prints as the home page.
        js("clickEntryPoint(\"home_banner\")") { zenvitec.clickEntryPoint("home_banner", it) }.also { hub() }
    }

    @Test
    fun splashVideo() {
        val app = RuntimeEnvironment.getApplication()
        val context = RecordingReactContext(app)
        val manager = DravolioPackage().createViewManagers(context).single() as DravolioSplashVideoManager
        println("View manager:    ${manager.name}")
        println("Exported events: ${manager.exportedCustomDirectEventTypeConstants}")
        val view = manager.createView(1, ThemedReactContext(context, app), null, null, JSResponderHandler())
        val video = File(javaClass.getResource("/splash.mp4")!!.toURI()).path
        // The first path is the bundled video, which plays to its end; the second is never
        // created, so it ends in an error event.
        for (src in listOf(video, File(app.cacheDir, "missing.mp4").path)) {
            val seen = context.events.size
            manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of("src", src, "resizeMode", "contain")))
            context.stepUntil(seen + 1)
            println("src=${File(src).name}: ${context.events.drop(seen).joinToString { "${it.first} ${it.second}" }}")
        }
        manager.onDropViewInstance(view)
        println("Dropped the view; player released: ${(view.getChildAt(0) as PlayerView).player == null}")
    }

    private companion object {
        const val INTERSTITIAL = "YOUR_ZENVITEC_INTERSTITIAL_UNIT_ID"
        const val NATIVE = "YOUR_ZENVITEC_NATIVE_UNIT_ID"
    }
}
