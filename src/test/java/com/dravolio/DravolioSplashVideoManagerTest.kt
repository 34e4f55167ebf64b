/*
 * Robolectric tests of the splash video view manager as DravolioPackage hands it out, with
 * RecordingReactContext collecting the events the view dispatches. Each test gets a fresh view
 * with tag 11, whose first child is the PlayerView, and sets props through updateProperties as
 * React Native would. ExoPlayer works on its own thread, so the tests step the looper with
 * stepUntil until events arrive. The bundled splash.mp4 plays to its end, while a cache-dir path
 * that is never created gives an error.
 */
package com.dravolio

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class])
class DravolioSplashVideoManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val context = RecordingReactContext(app)
    private val manager = DravolioPackage().createViewManagers(context).single() as DravolioSplashVideoManager
    private val view = manager.createView(11, ThemedReactContext(context, app), null, null, JSResponderHandler())
    private val playerView = view.getChildAt(0) as PlayerView
    private val video = File(javaClass.getResource("/splash.mp4")!!.toURI()).path
    private val missing = File(app.cacheDir, "missing.mp4").path

    /**
     * Props alternate name and value; for example set("src", null) builds {src: null}.
     */
    private fun set(vararg props: Any?) = manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of(*props)))

    @Test
    fun videoEndsOnceAndEachNewSourceGetsItsOwnEvent() {
        set("src", video)
        // This waits for up to two events although one is expected, so a second topPlaybackEnd for
        // the same source within the time limit fails the next assertion.
        context.stepUntil(2)
        assertEquals(listOf("topPlaybackEnd"), context.events.map { it.first })
        assertNull(context.events[0].second!!.getString("message"))

        set("src", missing)
        context.stepUntil(3)
        assertEquals(listOf("topPlaybackEnd", "topPlaybackError"), context.events.map { it.first })
        assertTrue(context.events[1].second!!.getString("message")!!.isNotEmpty())
    }

    @Test
    fun nullOrEmptySrcReleasesThePlayerAndEmitsNothing() {
        set("src", missing)
        set("src", null)
        assertNull(playerView.player)
        set("src", "")
        assertNull(playerView.player)
        // No event should come, so this runs the full 4000 ms; a late error from the earlier
        // missing source would show up here.
        context.stepUntil(1, maxMs = 4000)
        assertEquals(emptyList<Any>(), context.events)
    }

    @Test
    fun droppingTheViewReleasesThePlayer() {
        set("src", missing)
        assertNotNull(playerView.player)
        manager.onDropViewInstance(view)
        assertNull(playerView.player)
        context.stepUntil(1, maxMs = 4000)
        assertEquals(emptyList<Any>(), context.events)
    }

    @Test
    fun containFitsAndAnythingElseZooms() {
        set("resizeMode", "contain")
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, playerView.resizeMode)
        set("resizeMode", "cover")
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, playerView.resizeMode)
    }

    @Test
    fun exportedEventsNameTheJsProps() {
        assertEquals(
            mapOf(
                "topPlaybackEnd" to mapOf("registrationName" to "onPlaybackEnd"),
                "topPlaybackError" to mapOf("registrationName" to "onPlaybackError")
            ),
            manager.exportedCustomDirectEventTypeConstants
        )
    }
}
