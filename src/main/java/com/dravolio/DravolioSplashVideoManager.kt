/*
 * Registers the splash video view with React Native: it creates one DravolioSplashVideoView per JS
 * element, forwards the src and resizeMode props to it, releases its player when the element is
 * dropped, and maps the view's two event names to the onPlaybackEnd and onPlaybackError props.
 */
package com.dravolio

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class DravolioSplashVideoManager : SimpleViewManager<DravolioSplashVideoView>() {

    override fun getName(): String = "DravolioSplashVideo"

    override fun createViewInstance(reactContext: ThemedReactContext): DravolioSplashVideoView {
        return DravolioSplashVideoView(reactContext)
    }

    @ReactProp(name = "src")
    fun setSrc(view: DravolioSplashVideoView, src: String?) {
        view.setSource(src)
    }

    @ReactProp(name = "resizeMode")
    fun setResizeMode(view: DravolioSplashVideoView, mode: String?) {
        view.setResizeMode(mode)
    }

    override fun onDropViewInstance(view: DravolioSplashVideoView) {
        // Release is safe to repeat because it clears the player field first, so the later
        // onDetachedFromWindow call finds nothing to free.
        view.release()
        super.onDropViewInstance(view)
    }

    // Direct event registration: maps the top-prefixed names the view dispatches
    // through the EventDispatcher to their JS prop names.
    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any>? {
        return mutableMapOf(
            DravolioSplashVideoView.EVENT_END to mapOf("registrationName" to "onPlaybackEnd"),
            DravolioSplashVideoView.EVENT_ERROR to mapOf("registrationName" to "onPlaybackError")
        )
    }
}
