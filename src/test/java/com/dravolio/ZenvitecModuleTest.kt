/*
 * Robolectric tests of ZenvitecModule's promise API; every call is made as the bridge would make
 * it and must settle exactly once. setUp clears the SDK's static user and the shared CTA override,
 * so nothing carries over between tests, then resumes a fresh activity on a new context. Every
 * method except login rejects until a user logs in. Dialogs and the hub page are read through
 * Robolectric's dialog shadows, and the native ad dialog by its fragment tag.
 */
package com.dravolio

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.quavevex.tillionpanel.full.R
import com.zenvitec.sdk.ZenvitecSdk
import com.zenvitec.sdk.ZenvitecSdkLoginListener
import com.zenvitec.sdk.ZenvitecSdkUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.eq
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** ZenvitecModule as React Native joins it: made by DravolioPackage, with an activity resumed on its context. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class])
class ZenvitecModuleTest {
    private lateinit var activity: FragmentActivity
    private lateinit var module: ZenvitecModule

    @Before
    fun setUp() {
        // Setting the static field to null makes each test start logged out; this reflection
        // depends on the field keeping the name user.
        ZenvitecSdk::class.java.getDeclaredField("user").apply { isAccessible = true }.set(null, null)
        DravolioBuzzCtaView.ctaTextOverride = null
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        module = moduleOn(ReactApplicationContext(RuntimeEnvironment.getApplication()))
    }

    private fun moduleOn(context: ReactApplicationContext): ZenvitecModule {
        // Resuming the activity on the context makes it the context's current activity before the
        // module is created from that context.
        context.onHostResume(activity)
        return DravolioPackage().createNativeModules(context).single() as ZenvitecModule
    }

    /**
     * The main looper is idled so that posted work finishes before the result is read; then
     * exactly one settlement is asserted, so a method that settles twice or never settles fails
     * the test.
     */
    private fun call(method: (Promise) -> Unit) = RecordingPromise().also {
        method(it)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, it.settlements)
    }

    private fun login(module: ZenvitecModule = this.module, vararg user: Any) =
        call { module.login(JavaOnlyMap.of(*user), it) }

    private fun hubPage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    private fun nativeAdDialog() =
        activity.supportFragmentManager.findFragmentByTag("ZenvitecNativeAdDialog") as DialogFragment?

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun loginHandsTheUserToTheSdkOnceAndNeedsAnId() {
        // CALLS_REAL_METHODS keeps the SDK working while the static calls are recorded for the
        // verify below.
        Mockito.mockStatic(ZenvitecSdk::class.java, Mockito.CALLS_REAL_METHODS).use { sdk ->
            assertEquals("MISSING_USER_ID", login(module, "gender", "F").code)
            // A repeat login with the same id does not reach the SDK again: the verify below
            // expects two calls for these three successful logins.
            assertEquals(true, login(module, "userId", "abc").value)
            assertEquals(true, login(module, "userId", "abc").value)
            assertEquals(true, login(module, "userId", 12345.0, "gender", "f", "birthYear", 1990.0).value)
            val users = ArgumentCaptor.forClass(ZenvitecSdkUser::class.java)
            // Kotlin checks a matcher's null for a non-null parameter: the placeholders after ?: are never used.
            val placeholder = Mockito.mock(ZenvitecSdkLoginListener::class.java)
            sdk.verify({ ZenvitecSdk.login(users.capture() ?: ZenvitecSdkUser(""), any() ?: placeholder) }, Mockito.times(2))
            val (byName, byNumber) = users.allValues
            assertEquals(listOf("abc", null, null), listOf(byName.userId, byName.gender, byName.birthYear))
            // The double 12345.0 arrives as the string "12345" and the lower-case gender f maps to
            // FEMALE, while the login with only an id sends no gender or birth year.
            assertEquals(listOf("12345", ZenvitecSdkUser.Gender.FEMALE, 1990),
                listOf(byNumber.userId, byNumber.gender, byNumber.birthYear))
        }
    }

    @Test
    fun everyOtherMethodRejectsBeforeLoginAndABadEntryTypeFirst() {
        // Each call uses arguments that are valid after login, so NOT_LOGGED_IN is the only reason
        // left for it to reject.
        listOf<(Promise) -> Unit>(
            { module.showBenefitHub(null, it) },
            { module.showInterstitial(INTERSTITIAL, null, null, it) },
            { module.showNativeAdDialog(NATIVE, null, it) },
            { module.clickEntryPoint("home_banner", it) },
            { module.loadEntryPoints(it) },
            { module.canShowEntryPoint("FAB", it) },
            { module.showEntryPoint("FAB", it) },
        ).forEach { assertEquals("NOT_LOGGED_IN", call(it).code) }
        // An unknown entry type is rejected as INVALID_TYPE even before login, so that check runs
        // ahead of the login check.
        assertEquals("INVALID_TYPE", call { module.canShowEntryPoint("SIDEBAR", it) }.code)
    }

    @Test
    fun benefitHubOpensAtEachPage() {
        login(module, "userId", "abc")
        // Page names are matched regardless of case: History and LUCKY_BOX open at
        // redirect=history and redirect=lucky_box, while null and BENEFIT_HUB open at home.
        mapOf(null to "home", "BENEFIT_HUB" to "home", "mission_pack" to "redirect=mission_pack",
            "LUCKY_BOX" to "redirect=lucky_box", "History" to "redirect=history").forEach { (page, shown) ->
            assertEquals(true, call { module.showBenefitHub(page, it) }.value)
            assertEquals(shown, hubPage())
        }
        assertEquals("INVALID_PAGE", call { module.showBenefitHub("SHOP", it) }.code)
    }

    @Test
    fun oneInterstitialAtATimeWithItsCtaTextUntilItCloses() {
        login(module, "userId", "abc")
        // A unit that fails to load rejects with LOAD_ERROR and leaves no CTA override behind.
        assertEquals("LOAD_ERROR", call { module.showInterstitial("NO_FILL_UNIT", null, "Go", it) }.code)
        assertNull(DravolioBuzzCtaView.ctaTextOverride)
        // The type is matched regardless of case, and the CTA text stays in force as the override
        // while this interstitial is open.
        assertEquals(true, call { module.showInterstitial(INTERSTITIAL, "bottom_sheet", "Go", it) }.value)
        assertEquals("Go", DravolioBuzzCtaView.ctaTextOverride)
        assertEquals(false, call { module.showInterstitial(INTERSTITIAL, null, null, it) }.value)
        ShadowDialog.getLatestDialog().dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(DravolioBuzzCtaView.ctaTextOverride)
        assertEquals(true, call { module.showInterstitial(INTERSTITIAL, null, null, it) }.value)
    }

    @Test
    fun entryPointsLoadAndShowByType() {
        login(module, "userId", "abc")
        val types = call { module.loadEntryPoints(it) }.value as ReadableArray
        assertEquals(listOf("FAB", "POPUP", "BOTTOM_SHEET"), types.toArrayList())
        assertEquals(true, call { module.canShowEntryPoint("popup", it) }.value)
        assertEquals(false, call { module.canShowEntryPoint("BANNER", it) }.value)

        // The FAB is added as a child of the activity's content view, while POPUP and BOTTOM_SHEET
        // each open a new dialog.
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val children = content.childCount
        assertEquals(true, call { module.showEntryPoint("fab", it) }.value)
        assertEquals(children + 1, content.childCount)
        for (type in listOf("POPUP", "BOTTOM_SHEET")) {
            val before = ShadowDialog.getLatestDialog()
            assertEquals(true, call { module.showEntryPoint(type, it) }.value)
            assertNotSame(before, ShadowDialog.getLatestDialog())
        }
        assertEquals("INVALID_TYPE", call { module.showEntryPoint("BANNER", it) }.code)

        assertEquals(true, call { module.clickEntryPoint("home_banner", it) }.value)
        assertEquals("home", hubPage())
    }

    @Test
    fun nativeAdDialogShowsTheAdWithTheOverrideUntilClosed() {
        login(module, "userId", "abc")
        assertEquals(true, call { module.showNativeAdDialog(NATIVE, "Open now", it) }.value)
        val view = nativeAdDialog()!!.requireView()
        // The title comes from the loaded ad, while the CTA view shows the override in place of
        // the ad's own CTA text.
        assertEquals("Coffee coupon", view.text(R.id.ad_title_text))
        assertEquals("Open now", view.text(R.id.ad_cta_view))
        // A second dialog is refused with false and does not replace the first dialog's override.
        assertEquals(false, call { module.showNativeAdDialog(NATIVE, "Other", it) }.value)
        assertEquals("Open now", DravolioBuzzCtaView.ctaTextOverride)

        // Tapping the close text dismisses the fragment, and its onDismiss clears the override.
        view.findViewById<View>(R.id.ad_close_text)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(nativeAdDialog())
        assertNull(DravolioBuzzCtaView.ctaTextOverride)

        call { module.showNativeAdDialog(NATIVE, null, it) }
        assertEquals("Get coupon", nativeAdDialog()!!.requireView().text(R.id.ad_cta_view))
        nativeAdDialog()!!.dismiss()
        shadowOf(Looper.getMainLooper()).idle()

        // Even with no fill the call resolves true: the dialog is shown and then dismissed by its
        // load error, and that dismissal clears the override.
        assertEquals(true, call { module.showNativeAdDialog("NO_FILL_UNIT", "Go", it) }.value)
        assertNull(nativeAdDialog())
        assertNull(DravolioBuzzCtaView.ctaTextOverride)
    }

    @Test
    fun debugEventsReachJsOnlyWhileAReactInstanceIsActive() {
        // The module from setUp has no React instance behind it: the events are dropped.
        assertEquals(true, login(module, "userId", "abc").value)

        val emitter = Mockito.mock(RCTDeviceEventEmitter::class.java)
        // This context reports an active React instance and returns the mocked emitter for any JS
        // module, so the debug events that login emits reach the mock.
        val live = moduleOn(object : ReactApplicationContext(RuntimeEnvironment.getApplication()) {
            override fun hasActiveReactInstance() = true
            override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(emitter)!!
        })
        assertEquals(true, login(live, "userId", "xyz").value)
        val events = ArgumentCaptor.forClass(Any::class.java)
        // One login emits two debug events, request and then success; the request carries source
        // android-login and the user id in its data.
        Mockito.verify(emitter, Mockito.times(2)).emit(eq(AdDebugEmitter.EVENT_NAME), events.capture())
        assertEquals(listOf("request", "success"), events.allValues.map { (it as ReadableMap).getString("phase") })
        val request = events.allValues[0] as ReadableMap
        assertEquals("android-login", request.getString("source"))
        assertEquals("xyz", request.getMap("data")!!.getString("userId"))
    }

    private companion object {
        const val INTERSTITIAL = "YOUR_ZENVITEC_INTERSTITIAL_UNIT_ID"
        const val NATIVE = "YOUR_ZENVITEC_NATIVE_UNIT_ID"
    }
}
