package com.dravolio

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Sends the bridge's ad debug events to JS as [EVENT_NAME] ({source, phase, data}) through the
 * device event emitter. Without an active React instance an event is dropped.
 */
object AdDebugEmitter {
    const val EVENT_NAME = "ZenvitecAdDebug"

    private var reactContext: ReactApplicationContext? = null

    fun attach(reactContext: ReactApplicationContext) {
        this.reactContext = reactContext
    }

    fun emit(source: String, phase: String, data: Map<String, Any?>) {
        val context = reactContext?.takeIf { it.hasActiveReactInstance() } ?: return
        val payload = Arguments.createMap()
        data.forEach { (key, value) ->
            when (value) {
                null -> payload.putNull(key)
                is Int -> payload.putInt(key, value)
                else -> payload.putString(key, value.toString())
            }
        }
        val event = Arguments.createMap()
        event.putString("source", source)
        event.putString("phase", phase)
        event.putMap("data", payload)
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(EVENT_NAME, event)
    }
}
