/*
 * Checks MainActivity's WebView setup and its JavaScript bridge to Firebase Analytics. In @Before,
 * getInstance is stubbed statically so every call returns the one mock held in analytics, which
 * the second test verifies. The first test checks the loaded URL, JavaScript, the user-agent
 * suffix, the AnalyticsWebInterface registration, and the launch image hiding once the page
 * finishes.
 */
package com.quavevex.tillionpanel.full

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.MockedStatic
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var analyticsStatic: MockedStatic<FirebaseAnalytics>
    /**
     * One mock per test instance. Every getInstance call returns it, so verify sees all the calls
     * the page makes.
     */
    private val analytics: FirebaseAnalytics = Mockito.mock(FirebaseAnalytics::class.java)

    @Before
    fun mockAnalytics() {
        analyticsStatic = Mockito.mockStatic(FirebaseAnalytics::class.java)
        analyticsStatic.`when`<FirebaseAnalytics> { FirebaseAnalytics.getInstance(any()) }.thenReturn(analytics)
    }

    @After
    fun closeAnalytics() = analyticsStatic.close()

    /**
     * Builds and fully sets up a new MainActivity, and returns it together with its WebView.
     */
    private fun startWebView(): Pair<MainActivity, WebView> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return activity to activity.findViewById<WebView>(R.id.webView)!!
    }

    @Test
    fun startLoadsTheSiteWithSuffixAndInterfaceThenHidesLaunchImage() {
        val (activity, webView) = startWebView()
        val shadow = shadowOf(webView)
        assertEquals(BuildConfig.BASE_URL, shadow.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.userAgentString.endsWith(BuildConfig.USER_AGENT_SUFFIX))
        assertTrue(shadow.getJavascriptInterface("AnalyticsWebInterface") is AnalyticsWebInterface)

        val launchImage = activity.findViewById<View>(R.id.launchImageView)!!
        assertEquals(View.VISIBLE, launchImage.visibility)
        // Robolectric's WebView loads no real page, so onPageFinished is called by hand on the
        // client the activity registered.
        shadow.webViewClient.onPageFinished(webView, BuildConfig.BASE_URL)
        assertEquals(View.GONE, launchImage.visibility)
    }

    @Test
    fun pageEventsReachAnalyticsWithStringIntAndDoubleOnly() {
        val (_, webView) = startWebView()
        val page = shadowOf(webView).getJavascriptInterface("AnalyticsWebInterface") as AnalyticsWebInterface

        // The JSON mixes a string, an int, a double, a boolean and a nested object. Only the first
        // three must reach the bundle.
        page.logEvent("purchase", """{"item":"coin","count":3,"price":1.5,"gift":true,"meta":{"a":1}}""")
        // Malformed JSON and an empty string must still log their events, each with an empty
        // bundle.
        page.logEvent("broken", "{not json")
        page.logEvent("empty", "")
        page.setUserProperty("tier", "gold")

        val bundles = ArgumentCaptor.forClass(Bundle::class.java)
        val names = ArgumentCaptor.forClass(String::class.java)
        // Exactly three logEvent calls must happen, captured in call order.
        Mockito.verify(analytics, Mockito.times(3)).logEvent(names.capture(), bundles.capture())
        assertEquals(listOf("purchase", "broken", "empty"), names.allValues)
        val purchase = bundles.allValues[0]
        // The purchase bundle must hold item, count and price, with gift and meta dropped. count
        // must read back as an Int and price as a Double, so the types are kept as well as the
        // values.
        assertEquals(setOf("item", "count", "price"), purchase.keySet())
        assertEquals("coin", purchase.getString("item"))
        assertEquals(3, purchase.getInt("count"))
        assertEquals(1.5, purchase.getDouble("price"), 0.0)
        assertTrue(bundles.allValues[1].isEmpty)
        assertTrue(bundles.allValues[2].isEmpty)
        Mockito.verify(analytics).setUserProperty("tier", "gold")
    }
}
