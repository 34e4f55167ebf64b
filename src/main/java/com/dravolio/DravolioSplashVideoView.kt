/*
 * Plays one muted video from a URI string inside a React Native view and reports its end or
 * failure to JS. setSource discards any previous ExoPlayer and builds a new one. That player's
 * listener routes end and error callbacks into finish, which sends at most one event per source.
 * release is shared by setSource, the manager's drop hook and window detachment.
 */
package com.dravolio

import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.Event
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory

/**
 * Full-screen, muted splash video player exposed to React Native.
 * Emits EVENT_END when playback finishes and EVENT_ERROR on failure, at most once per source.
 *
 * resizeMode "contain" => RESIZE_MODE_FIT; anything else => RESIZE_MODE_ZOOM.
 */
class DravolioSplashVideoView(private val reactContext: ThemedReactContext) : FrameLayout(reactContext) {

    companion object {
        const val EVENT_END = "topPlaybackEnd"
        const val EVENT_ERROR = "topPlaybackError"
        private const val TAG = "DravolioSplashVideo"
        private const val USER_AGENT = "dravolio-splash"
    }

    /**
     * The PlayerView is created once and kept across sources, and only its player is swapped. Zoom
     * stays the default until setResizeMode picks fit.
     */
    private val playerView: PlayerView = PlayerView(reactContext).apply {
        useController = false
        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        setShutterBackgroundColor(Color.TRANSPARENT)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    private var player: SimpleExoPlayer? = null
    private var hasFinished = false

    init {
        addView(playerView)
    }

    fun setSource(uri: String?) {
        release()
        // The flag is reset before the empty check, so a null or empty uri leaves no player, and a
        // later source can report again.
        hasFinished = false
        if (uri.isNullOrEmpty()) return

        try {
            // Muted and played once; reaching the end fires EVENT_END.
            val exo = SimpleExoPlayer.Builder(context).build().apply {
                volume = 0f
                repeatMode = Player.REPEAT_MODE_OFF
                // Both callbacks go through finish, so whichever fires first is the only event
                // sent for this source.
                addListener(object : Player.EventListener {
                    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                        if (playbackState == Player.STATE_ENDED) {
                            finish(EVENT_END, null)
                        }
                    }

                    override fun onPlayerError(error: ExoPlaybackException) {
                        finish(EVENT_ERROR, error.message ?: "playback error")
                    }
                })
            }
            player = exo
            playerView.player = exo

            val dataSourceFactory = DefaultDataSourceFactory(context, USER_AGENT)
            val source = ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(Uri.parse(uri))
            exo.prepare(source)
            exo.playWhenReady = true
        } catch (e: Exception) {
            // Any exception while building or preparing is reported as an error event. The player
            // field may already be set here, and the next setSource or release frees it.
            finish(EVENT_ERROR, e.message ?: "player init failed")
        }
    }

    fun setResizeMode(mode: String?) {
        // Only the exact string contain selects fit. Null, cover or any other value falls back to
        // zoom; for example, stretch gives zoom.
        playerView.resizeMode = if (mode == "contain") {
            AspectRatioFrameLayout.RESIZE_MODE_FIT
        } else {
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        }
    }

    fun release() {
        // Clearing player before releasing makes a second call, such as detachment after the
        // manager dropped the view, return here.
        val exo = player ?: return
        player = null
        try {
            playerView.player = null
            exo.release()
        } catch (e: Exception) {
            Log.w(TAG, "release failed", e)
        }
    }

    override fun onDetachedFromWindow() {
        release()
        super.onDetachedFromWindow()
    }

    // Re-measure and lay out manually, since React Native does not lay out native children itself.
    override fun requestLayout() {
        super.requestLayout()
        // The posted runnable measures with the current width and height as exact specs, then lays
        // out at the current bounds, so the PlayerView child is sized to fill this view.
        post {
            measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
            )
            layout(left, top, right, bottom)
        }
    }

    @Suppress("DEPRECATION")
    private fun finish(eventName: String, message: String?) {
        if (hasFinished) return
        hasFinished = true
        try {
            // The dispatcher is looked up by this view's React tag, its id. If none is returned,
            // no event is sent and hasFinished stays set.
            val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, id)
            dispatcher?.dispatchEvent(
                SplashVideoEvent(UIManagerHelper.getSurfaceId(this), id, eventName, message)
            )
        } catch (e: Exception) {
            Log.w(TAG, "event dispatch failed: $eventName", e)
        }
    }

    private class SplashVideoEvent(
        surfaceId: Int,
        viewId: Int,
        private val name: String,
        private val message: String?
    ) : Event<SplashVideoEvent>(surfaceId, viewId) {
        override fun getEventName(): String = name

        override fun getEventData(): WritableMap? {
            val data = Arguments.createMap()
            if (message != null) data.putString("message", message)
            return data
        }
    }
}
