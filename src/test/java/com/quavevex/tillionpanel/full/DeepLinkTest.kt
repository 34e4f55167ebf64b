/*
 * Checks deep links with the dravolio scheme. The package manager must resolve a VIEW intent for
 * such a link to MainActivity. The activity's WebView must then load BASE_URL plus the link's host
 * and path, both on first launch and on each later new intent. FirebaseAnalytics.getInstance is
 * mocked statically around every test.
 */
package com.quavevex.tillionpanel.full

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.MockedStatic
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    private lateinit var analyticsStatic: MockedStatic<FirebaseAnalytics>

    @Before
    fun mockAnalytics() {
        analyticsStatic = Mockito.mockStatic(FirebaseAnalytics::class.java)
        analyticsStatic.`when`<FirebaseAnalytics> { FirebaseAnalytics.getInstance(any()) }
            .thenReturn(Mockito.mock(FirebaseAnalytics::class.java))
    }

    @After
    fun closeAnalytics() = analyticsStatic.close()

    /**
     * Builds an ACTION_VIEW intent; the scheme, host and path come from the parsed string.
     */
    private fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

    @Test
    fun dravolioLinksOpenMainActivityAtTheirPages() {
        val resolved = RuntimeEnvironment.getApplication().packageManager.resolveActivity(link("dravolio://poll"), 0)
        assertEquals(MainActivity::class.java.name, resolved!!.activityInfo.name)

        // Passing the link as the start intent covers the launch path. The newIntent calls below
        // deliver links to the activity that is already running.
        val controller = Robolectric.buildActivity(MainActivity::class.java, link("dravolio://poll")).setup()
        val webView = shadowOf(controller.get().findViewById<WebView>(R.id.webView)!!)
        assertEquals(BuildConfig.BASE_URL + "/poll", webView.lastLoadedUrl)

        controller.newIntent(link("dravolio://survey"))
        assertEquals(BuildConfig.BASE_URL + "/survey", webView.lastLoadedUrl)
        controller.newIntent(link("dravolio://event/ingList"))
        assertEquals(BuildConfig.BASE_URL + "/event/ingList", webView.lastLoadedUrl)
    }
}
