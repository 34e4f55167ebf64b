/*
 * Plays one video URL with MediaPlayer, drawing into a TextureView that sits inside an
 * AspectRatioFrameLayout, and reports events through VideoPlayerCallback. Playback needs two
 * things, a set URL and a live Surface from the TextureView, and they can arrive in either order;
 * whichever comes second calls preparePlayer. play() and seekTo() made before preparation are
 * stored as pending and replayed once the player is prepared. A weakly held runnable polls the
 * position every 250 ms on the main looper while playing. reset() drops only the player, but
 * release(), also run on window detach, ends the view for good.
 */
package com.zenvitec.vastplayer.internal.presentation.player

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import java.lang.ref.WeakReference

/**
 * Video player view using MediaPlayer and TextureView.
 * Supports playback controls, aspect ratio preservation, and lifecycle management.
 */
internal class VideoPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    private val textureView: TextureView
    private val aspectRatioLayout: AspectRatioFrameLayout
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Null until a URL and surface are both present; preparePlayer builds a new instance each
     * time, so the listeners always belong to the current player.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var surface: Surface? = null
    private var callback: VideoPlayerCallback? = null

    private var videoUrl: String? = null
    /**
     * These flags mirror MediaPlayer state so calls made in the wrong state can be stored or
     * ignored without querying the player; isReleased is terminal and stops every public method.
     */
    @Volatile private var isSurfaceAvailable = false
    @Volatile private var isPrepared = false
    @Volatile private var isPlaying = false
    @Volatile private var isPaused = false
    @Volatile private var isReleased = false

    // Pending operations to execute when ready
    @Volatile private var pendingSeekPosition: Long = 0
    /**
     * Set by play() when it cannot start yet; onPrepared or onSurfaceTextureAvailable consumes it.
     */
    @Volatile private var pendingPlay = false

    // Progress update runnable - use static nested class to avoid memory leak
    private val progressRunnable = ProgressRunnable(WeakReference(this))

    /**
     * The TextureView is nested inside the aspect layout, which is centered in this view, so
     * letterboxing comes from resizing the aspect layout rather than the texture.
     */
    init {
        // Create TextureView programmatically
        textureView = TextureView(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
        }

        aspectRatioLayout = AspectRatioFrameLayout(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )
            addView(textureView)
        }

        addView(aspectRatioLayout)
        setupTextureView()
    }

    private fun setupTextureView() {
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(
                surfaceTexture: SurfaceTexture,
                width: Int,
                height: Int,
            ) {
                if (isReleased) return

                surface = Surface(surfaceTexture)
                isSurfaceAvailable = true

                mediaPlayer?.setSurface(surface)

                // A URL set before the surface existed is prepared here, since setVideoUrl skipped
                // it.
                if (videoUrl != null && !isPrepared) {
                    preparePlayer()
                }

                // A play() made on a prepared player while no surface existed runs now, since
                // onPrepared will not fire again for this player.
                if (isPrepared && pendingPlay) {
                    pendingPlay = false
                    play()
                }
            }

            override fun onSurfaceTextureSizeChanged(
                surfaceTexture: SurfaceTexture,
                width: Int,
                height: Int,
            ) {
                // No-op
            }

            override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
                isSurfaceAvailable = false

                mediaPlayer?.apply {
                    try {
                        // The view's flag is used, not MediaPlayer.isPlaying; isPaused is set so
                        // the next play() reports a resume rather than a fresh start.
                        if (this@VideoPlayerView.isPlaying) {
                            pause()
                            this@VideoPlayerView.isPlaying = false
                            isPaused = true
                            stopProgressUpdates()
                        }
                        // Detaching the surface before its release stops the player from rendering
                        // into a dead Surface.
                        setSurface(null)
                    } catch (_: IllegalStateException) {
                        // MediaPlayer may be in invalid state
                    }
                }

                surface?.release()
                surface = null

                // Returning true lets TextureView release the SurfaceTexture itself; the Surface
                // wrapper was released just above.
                return true
            }

            override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
                // No-op - called for every frame
            }
        }
    }

    fun setCallback(callback: VideoPlayerCallback) {
        this.callback = callback
    }

    fun setVideoUrl(url: String) {
        if (isReleased) return

        // A new URL clears prepared state and pending work, so a play or seek aimed at the old
        // video is not applied to the new one.
        videoUrl = url
        isPrepared = false
        pendingPlay = false
        pendingSeekPosition = 0

        // Without a surface, preparation waits for onSurfaceTextureAvailable.
        if (isSurfaceAvailable && surface != null) {
            preparePlayer()
        }
    }

    private fun preparePlayer() {
        if (isReleased) return

        val url = videoUrl ?: return
        val currentSurface = surface ?: return

        if (!isSurfaceAvailable) return

        // releasePlayer clears pendingPlay, so both pending values are saved and restored around
        // it. Example: play() before any surface sets pendingPlay; when the surface arrives the
        // value survives this rebuild and onPrepared starts playback.
        val savedPendingPlay = pendingPlay
        val savedPendingSeek = pendingSeekPosition

        releasePlayer()

        pendingPlay = savedPendingPlay
        pendingSeekPosition = savedPendingSeek

        try {
            mediaPlayer = MediaPlayer().apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build()
                )

                setSurface(currentSurface)
                setDataSource(url)

                // prepareAsync returns at once; this listener runs later, which is when stored
                // seek and play requests are applied.
                setOnPreparedListener { mp ->
                    isPrepared = true
                    val duration = mp.duration.toLong()
                    callback?.onPrepared(duration)

                    // A stored position of 0 is skipped because a newly prepared player already
                    // starts at 0.
                    if (pendingSeekPosition > 0) {
                        mp.seekTo(pendingSeekPosition.toInt())
                        pendingSeekPosition = 0
                    }

                    if (pendingPlay) {
                        pendingPlay = false
                        play()
                    }
                }

                setOnVideoSizeChangedListener { _, width, height ->
                    aspectRatioLayout.setVideoSize(width, height)
                }

                setOnCompletionListener {
                    this@VideoPlayerView.isPlaying = false
                    stopProgressUpdates()
                    callback?.onPlaybackCompleted()
                }

                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                setOnErrorListener { _, what, extra ->
                    this@VideoPlayerView.isPlaying = false
                    // The errored player cannot start again, so restart() builds a new one.
                    isPrepared = false
                    stopProgressUpdates()
                    callback?.onError(what, extra, "MediaPlayer error: what=$what, extra=$extra")
                    true
                }

                prepareAsync()
            }

        } catch (e: Exception) {
            // Setup failures, such as a bad data source, release the partly built player and are
            // reported as MEDIA_ERROR_UNKNOWN with extra 0.
            mediaPlayer?.release()
            mediaPlayer = null
            callback?.onError(
                MediaPlayer.MEDIA_ERROR_UNKNOWN,
                0,
                "Failed to prepare MediaPlayer: ${e.message}"
            )
        }
    }

    /**
     * Starts or resumes video playback
     */
    fun play() {
        if (isReleased) return

        // Both early returns store the request: an unprepared player plays from onPrepared, a
        // prepared one without a surface plays from onSurfaceTextureAvailable.
        if (!isPrepared) {
            pendingPlay = true
            return
        }

        if (!isSurfaceAvailable) {
            pendingPlay = true
            return
        }

        mediaPlayer?.apply {
            try {
                // Inside apply, isPlaying is the MediaPlayer's own state, so a second play() while
                // already playing does nothing and sends no callback.
                if (!isPlaying) {
                    start()
                    this@VideoPlayerView.isPlaying = true

                    // isPaused picks the callback: after pause() this reports resumed, otherwise
                    // started.
                    if (isPaused) {
                        isPaused = false
                        callback?.onPlaybackResumed()
                    } else {
                        callback?.onPlaybackStarted()
                    }

                    startProgressUpdates()
                }
            } catch (_: IllegalStateException) {
                this@VideoPlayerView.isPlaying = false
            }
        }
    }

    /**
     * Pauses video playback
     */
    fun pause() {
        if (isReleased) return

        mediaPlayer?.apply {
            try {
                // MediaPlayer.isPlaying is checked, so pausing a player that is not playing sends
                // no onPlaybackPaused.
                if (isPlaying) {
                    pause()
                    this@VideoPlayerView.isPlaying = false
                    isPaused = true
                    stopProgressUpdates()
                    callback?.onPlaybackPaused()
                }
            } catch (_: IllegalStateException) {
                this@VideoPlayerView.isPlaying = false
            }
        }
    }

    /**
     * Resumes paused video
     */
    fun resume() {
        play()
    }

    /**
     * Stops video playback
     */
    fun stop() {
        if (isReleased) return

        mediaPlayer?.apply {
            try {
                if (isPlaying) {
                    stop()
                }
            } catch (_: IllegalStateException) {
                // MediaPlayer may be in invalid state
            }
        }

        // After stop(), MediaPlayer returns to a non-prepared state,
        // so we need to reset the prepared flag to match the actual state
        isPlaying = false
        // With isPrepared false, a later play() only stores a pending request; restart() or a new
        // URL rebuilds the player.
        isPaused = false
        isPrepared = false
        pendingPlay = false
        stopProgressUpdates()
    }

    /**
     * Restarts video from the beginning
     */
    fun restart() {
        if (isReleased) return

        // A prepared player is rewound in place; otherwise a new player is built. Flags set after
        // preparePlayer returns still take effect because onPrepared runs later.
        if (isPrepared && isSurfaceAvailable) {
            seekTo(0)
            play()
        } else if (videoUrl != null && isSurfaceAvailable && surface != null) {
            preparePlayer()
            pendingSeekPosition = 0
            pendingPlay = true
        }
    }

    /**
     * Seeks to a specific position
     */
    fun seekTo(positionMs: Long) {
        if (isReleased) return

        // Before preparation the position is only stored; a later seekTo overwrites the earlier
        // one.
        if (isPrepared) {
            try {
                mediaPlayer?.seekTo(positionMs.toInt())
            } catch (_: IllegalStateException) {
                // MediaPlayer may be in invalid state
            }
        } else {
            pendingSeekPosition = positionMs
        }
    }

    /**
     * Gets the current playback position in milliseconds
     */
    fun getCurrentPosition(): Long {
        // Each getter returns 0 or false when released, when no player exists, or when MediaPlayer
        // throws for its current state.
        if (isReleased) return 0

        return try {
            mediaPlayer?.currentPosition?.toLong() ?: 0
        } catch (_: IllegalStateException) {
            0
        }
    }

    /**
     * Gets the video duration in milliseconds
     */
    fun getDuration(): Long {
        if (isReleased) return 0

        return try {
            mediaPlayer?.duration?.toLong() ?: 0
        } catch (_: IllegalStateException) {
            0
        }
    }

    /**
     * Checks if video is currently playing
     */
    fun isPlaying(): Boolean {
        if (isReleased) return false

        return try {
            mediaPlayer?.isPlaying == true
        } catch (_: IllegalStateException) {
            false
        }
    }

    /**
     * Sets the volume (0.0 to 1.0)
     */
    fun setVolume(volume: Float) {
        if (isReleased) return

        // Example: 1.5 becomes 1.0 and -0.2 becomes 0.0; the same value goes to both channels.
        val clampedVolume = volume.coerceIn(0f, 1f)
        try {
            mediaPlayer?.setVolume(clampedVolume, clampedVolume)
        } catch (_: IllegalStateException) {
            // MediaPlayer may be in invalid state
        }
    }

    /**
     * Sets the aspect ratio mode
     */
    fun setResizeMode(mode: AspectRatioFrameLayout.ResizeMode) {
        aspectRatioLayout.resizeMode = mode
    }

    private fun startProgressUpdates() {
        // Removing first keeps a single chain of posts, so repeated starts do not raise the update
        // rate.
        mainHandler.removeCallbacks(progressRunnable)
        mainHandler.post(progressRunnable)
    }

    private fun stopProgressUpdates() {
        mainHandler.removeCallbacks(progressRunnable)
    }

    private fun updateProgress() {
        if (isReleased) return

        // The return inside let leaves updateProgress, so nothing is reported before preparation.
        mediaPlayer?.let { mp ->
            if (!isPrepared) return

            try {
                val currentPosition = mp.currentPosition.toLong()
                val duration = mp.duration.toLong()
                callback?.onProgress(currentPosition, duration)
            } catch (_: IllegalStateException) {
                // MediaPlayer in invalid state - stop updates
                stopProgressUpdates()
            }
        }
    }

    /**
     * Shared by preparePlayer, reset and release; it clears pendingPlay but not
     * pendingSeekPosition, which preparePlayer then restores.
     */
    private fun releasePlayer() {
        stopProgressUpdates()

        mediaPlayer?.apply {
            try {
                // This isPlaying is MediaPlayer's, so stop is attempted only on a playing player;
                // release() runs either way.
                if (isPlaying) {
                    stop()
                }
            } catch (_: IllegalStateException) {
                // MediaPlayer may be in invalid state
            }
            release()
        }
        mediaPlayer = null
        isPrepared = false
        isPlaying = false
        isPaused = false
        pendingPlay = false
    }

    /**
     * Releases the current MediaPlayer; the view itself stays usable
     */
    fun reset() {
        if (isReleased) return
        releasePlayer()
    }

    /**
     * Complete release - View cannot be used after this
     */
    fun release() {
        if (isReleased) return

        // Marking released first makes every later call, including surface callbacks, return
        // early.
        isReleased = true
        isSurfaceAvailable = false

        releasePlayer()
        // Clears every message posted through this handler, not just the progress runnable.
        mainHandler.removeCallbacksAndMessages(null)

        surface?.release()
        surface = null

        callback = null
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Release on detach means a view reattached later cannot play again.
        release()
    }

    /**
     * Static nested class to avoid memory leak.
     * Uses WeakReference to prevent holding strong reference to the View.
     */
    private class ProgressRunnable(
        private val viewRef: WeakReference<VideoPlayerView>
    ) : Runnable {
        /**
         * The weak reference lets a discarded view be collected; a cleared reference or released
         * view ends the chain.
         */
        override fun run() {
            val view = viewRef.get()
            if (view == null || view.isReleased) return

            view.updateProgress()

            // This is the view's flag; pause, stop, completion and error clear it, so the next
            // post is skipped and polling stops.
            if (view.isPlaying) {
                view.mainHandler.postDelayed(this, PROGRESS_UPDATE_INTERVAL)
            }
        }
    }

    companion object {
        /**
         * 250 ms gives four onProgress calls per second during playback.
         */
        private const val PROGRESS_UPDATE_INTERVAL = 250L // milliseconds
    }
}
