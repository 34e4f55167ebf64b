package com.dravolio

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/**
 * The React Native example (README): drives the bridge's parts as React Native would and prints
 * what comes back. Run by name only; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class])
class ReactNativeExample {
    @Test
    fun splashVideo() {
        val app = RuntimeEnvironment.getApplication()
        val context = RecordingReactContext(app)
        val manager = DravolioPackage().createViewManagers(context).single() as DravolioSplashVideoManager
        println("View manager:    ${manager.name}")
        println("Exported events: ${manager.exportedCustomDirectEventTypeConstants}")
        val view = manager.createView(1, ThemedReactContext(context, app), null, null, JSResponderHandler())
        val video = File(javaClass.getResource("/splash.mp4")!!.toURI()).path
        for (src in listOf(video, File(app.cacheDir, "missing.mp4").path)) {
            val seen = context.events.size
            manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of("src", src, "resizeMode", "contain")))
            context.stepUntil(seen + 1)
            println("src=${File(src).name}: ${context.events.drop(seen).joinToString { "${it.first} ${it.second}" }}")
        }
        manager.onDropViewInstance(view)
        println("Dropped the view; player released: ${(view.getChildAt(0) as PlayerView).player == null}")
    }
}
