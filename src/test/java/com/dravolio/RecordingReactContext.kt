package com.dravolio

import android.content.Context
import android.os.Looper
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import com.facebook.react.uimanager.events.EventDispatcherProvider
import com.facebook.react.uimanager.events.RCTEventEmitter
import org.mockito.Mockito
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * A React context whose event dispatcher records the events views dispatch (React Native's own
 * dispatcher needs its native UIManager). Bridgeless, so UIManagerHelper hands out this dispatcher.
 */
class RecordingReactContext(base: Context) : ReactApplicationContext(base), EventDispatcherProvider {
    /** Event names with their data, in the order dispatched. */
    val events = mutableListOf<Pair<String, WritableMap?>>()

    private val emitter = object : RCTEventEmitter {
        override fun receiveEvent(targetTag: Int, eventName: String, event: WritableMap?) {
            events += eventName to event
        }

        override fun receiveTouches(eventName: String, touches: WritableArray, changedIndices: WritableArray) {}
    }

    @Suppress("DEPRECATION")
    private val dispatcher = Mockito.mock(EventDispatcher::class.java) { call ->
        if (call.method.name == "dispatchEvent") call.getArgument<Event<*>>(0).dispatch(emitter)
        null
    }

    override fun isBridgeless(): Boolean = true

    override fun getEventDispatcher(): EventDispatcher = dispatcher

    /**
     * Steps the main looper 10 ms at a time with a little real time between, so ExoPlayer's own
     * thread moves, until [count] events have come or [maxMs] of looper time has passed.
     */
    fun stepUntil(count: Int, maxMs: Long = 6000) {
        val looper = shadowOf(Looper.getMainLooper())
        var stepped = 0L
        while (events.size < count && stepped < maxMs) {
            looper.idleFor(Duration.ofMillis(10))
            Thread.sleep(1)
            stepped += 10
        }
    }
}
