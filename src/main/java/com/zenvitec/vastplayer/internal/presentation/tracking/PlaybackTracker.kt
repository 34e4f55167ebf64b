package com.zenvitec.vastplayer.internal.presentation.tracking

import com.zenvitec.vastplayer.internal.domain.model.TrackingEvent

/**
 * Tracks VAST playback events and fires tracking URLs at the appropriate time.
 *
 * This tracker monitors video playback progress and fires events like
 * start, firstQuartile, midpoint, thirdQuartile, and complete.
 * Each event is fired only once.
 *
 * @property trackingEvents List of tracking events (all types) from the VAST response.
 * @property impressionUrls List of impression tracking URLs.
 * @property dispatcher TrackingEventDispatcher that applies the configured delay.
 */
class PlaybackTracker(
    private val trackingEvents: List<TrackingEvent>,
    private val impressionUrls: List<String>,
    private val dispatcher: TrackingEventDispatcher,
) {
    private var hasImpressionFired = false
    private var hasStarted = false
    private var hasFirstQuartile = false
    private var hasMidpoint = false
    private var hasThirdQuartile = false
    private var hasComplete = false
    private var hasCreativeView = false
    /**
     * Keyed by offset value, not by event. Of two PROGRESS events with the same offset, only the
     * first one in the list fires.
     */
    private val firedProgressOffsets = mutableSetOf<Long>()

    /**
     * Called when playback starts.
     * Fires impression, creativeView, and start events.
     */
    fun onPlaybackStarted() {
        // The order is impression, then creativeView, then start. The flags make repeat calls
        // no-ops until reset().
        if (!hasImpressionFired) {
            hasImpressionFired = true
            dispatcher.fireUrls(impressionUrls)
            fireEventsOfType(TrackingEvent.Type.IMPRESSION)
        }
        if (!hasCreativeView) {
            hasCreativeView = true
            fireEventsOfType(TrackingEvent.Type.CREATIVE_VIEW)
        }
        if (!hasStarted) {
            hasStarted = true
            fireEventsOfType(TrackingEvent.Type.START)
        }
    }

    /**
     * Called periodically during playback to check progress milestones.
     *
     * @param currentPositionMs Current playback position in milliseconds.
     * @param durationMs Total duration of the video in milliseconds.
     */
    fun onProgress(
        currentPositionMs: Long,
        durationMs: Long,
    ) {
        // Duration is zero or negative until it is known. Returning here avoids a Float division
        // by zero, which would yield Infinity and fire every quartile at once.
        if (durationMs <= 0) return

        // Set before the milestone checks so that playhead macros in this call's quartile and
        // progress URLs carry this position. Zero-duration calls return above and leave the
        // previous position in place.
        dispatcher.currentPositionMs = currentPositionMs

        // Example: 7,500 of 30,000 ms gives 0.25, which fires firstQuartile.
        val progressRatio = currentPositionMs.toFloat() / durationMs

        // The checks are independent rather than else-if. A jump from 0.1 to 0.8 in one call fires
        // firstQuartile, midpoint and thirdQuartile in that order.
        if (!hasFirstQuartile && progressRatio >= 0.25f) {
            hasFirstQuartile = true
            fireEventsOfType(TrackingEvent.Type.FIRST_QUARTILE)
        }

        if (!hasMidpoint && progressRatio >= 0.5f) {
            hasMidpoint = true
            fireEventsOfType(TrackingEvent.Type.MIDPOINT)
        }

        if (!hasThirdQuartile && progressRatio >= 0.75f) {
            hasThirdQuartile = true
            fireEventsOfType(TrackingEvent.Type.THIRD_QUARTILE)
        }

        fireProgressEvents(currentPositionMs)
    }

    /**
     * Called when playback completes.
     * Fires complete event.
     */
    fun onPlaybackCompleted() {
        if (!hasComplete) {
            hasComplete = true
            fireEventsOfType(TrackingEvent.Type.COMPLETE)
        }
    }

    /**
     * Called when the video is paused.
     */
    fun onPause() {
        // Pause, resume, mute and unmute are not deduplicated and fire on every call.
        fireEventsOfType(TrackingEvent.Type.PAUSE)
    }

    /**
     * Called when the video resumes after being paused.
     */
    fun onResume() {
        fireEventsOfType(TrackingEvent.Type.RESUME)
    }

    /**
     * Called when the ad is skipped.
     * Fires skip -> closeLinear -> close in order.
     */
    fun onSkip() {
        fireEventsOfType(TrackingEvent.Type.SKIP)
        fireEventsOfType(TrackingEvent.Type.CLOSE_LINEAR)
        fireEventsOfType(TrackingEvent.Type.CLOSE)
    }

    /**
     * Called when the ad is closed.
     * Fires closeLinear -> close in order.
     */
    fun onCloseLinear() {
        fireEventsOfType(TrackingEvent.Type.CLOSE_LINEAR)
        fireEventsOfType(TrackingEvent.Type.CLOSE)
    }

    /**
     * Called when the video is muted.
     */
    fun onMute() {
        fireEventsOfType(TrackingEvent.Type.MUTE)
    }

    /**
     * Called when the video is unmuted.
     */
    fun onUnmute() {
        fireEventsOfType(TrackingEvent.Type.UNMUTE)
    }

    /**
     * Called when the video player encounters an error.
     * Fires the type=ERROR tracking events and the given error URLs
     * with [ERRORCODE] replaced by the provided error code.
     *
     * @param errorUrls Raw error URLs.
     * @param errorCode VAST error code to substitute for the [ERRORCODE] macro.
     */
    fun onError(errorUrls: List<String>, errorCode: Int) {
        fireEventsOfType(TrackingEvent.Type.ERROR)
        dispatcher.fireErrorUrls(errorUrls, errorCode)
    }

    /**
     * Called when the video is clicked.
     * Fires click tracking URLs.
     */
    fun onVideoClicked(clickTrackingUrls: List<String>) {
        // Goes through fireUrl, so click URLs are also held by the delay window and dropped after
        // discard.
        dispatcher.fireUrls(clickTrackingUrls)
    }

    /**
     * Resets tracker state and the dispatcher's deduplication set.
     *
     * The dispatcher's delay window is not reopened.
     */
    fun reset() {
        hasImpressionFired = false
        hasStarted = false
        hasFirstQuartile = false
        hasMidpoint = false
        hasThirdQuartile = false
        hasComplete = false
        hasCreativeView = false
        firedProgressOffsets.clear()
        dispatcher.reset()
    }

    private fun fireEventsOfType(type: TrackingEvent.Type) {
        dispatcher.fireEvents(trackingEvents.filter { it.type == type })
    }

    private fun fireProgressEvents(currentPositionMs: Long) {
        val progressEvents =
            trackingEvents.filter {
                // PROGRESS events without an offset never fire.
                it.type == TrackingEvent.Type.PROGRESS && it.offsetMs != null
            }
        progressEvents.forEach { event ->
            val offsetMs = event.offsetMs ?: return@forEach
            // There is no upper bound on position, so a seek past several offsets fires all of
            // them in this one call.
            if (offsetMs !in firedProgressOffsets && currentPositionMs >= offsetMs) {
                firedProgressOffsets.add(offsetMs)
                dispatcher.fireEvent(event)
            }
        }
    }
}
