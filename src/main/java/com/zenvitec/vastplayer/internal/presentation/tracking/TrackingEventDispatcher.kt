package com.zenvitec.vastplayer.internal.presentation.tracking

import com.zenvitec.vastplayer.internal.data.network.HttpClient
import com.zenvitec.vastplayer.internal.domain.model.TrackingEvent
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * Dispatches tracking URLs with cumulative-playback-time delay.
 *
 * When [setDelayMs] is called with a positive value, URLs are queued until the
 * cumulative playback time (excluding buffering) reaches the delay threshold.
 * When [setDelayMs] is **not** called (default `0`), URLs are delivered
 * immediately.
 *
 * ### Lifecycle
 * ```
 * val dispatcher = TrackingEventDispatcher(httpClient)
 * dispatcher.setDelayMs(delayMs)
 * // … as fireUrl / onPlaybackProgress are called …
 * dispatcher.discard()   // when the ad is no longer shown
 * ```
 *
 * **Threading model**: [fireUrl], [onPlaybackPositionReset], and
 * [onPlaybackProgress] may be called from different threads. Queue
 * mutations are guarded by an internal lock. The delay window only
 * closes (true → false), and it does so in the same [synchronized] block
 * that snapshots and clears the queue, so no queued URL is lost.
 */
class TrackingEventDispatcher(
    private val httpClient: HttpClient,
) {
    companion object {
        fun create(): TrackingEventDispatcher = TrackingEventDispatcher(
            httpClient = HttpClient(),
        )

        /** Maximum delta (ms) credited per [onPlaybackProgress] call. Absorbs replay. */
        private const val MAX_PROGRESS_DELTA_MS = 1000L
    }

    /** Current playback position, used for the playhead macros. */
    @Volatile var currentPositionMs: Long = 0L
    /**
     * Concurrent set because fireEventOnce and reset may run on different threads. add() returning
     * false is the atomic duplicate check.
     */
    private val firedEvents = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    // -------------------------------------------------------------------------
    // Delay state
    // -------------------------------------------------------------------------

    /** Cumulative playback time excluding buffering. */
    private var cumulativePlayedMs = 0L

    /** Last progress position seen via [onPlaybackProgress], for delta computation. */
    private var lastProgressMs = 0L

    // -------------------------------------------------------------------------
    // Individual volatile fields — read outside the lock during queueing check.
    // The lock guarantees mutual exclusion; volatile guarantees cross-thread
    // visibility of the latest values.
    // -------------------------------------------------------------------------

    /** Maximum delay in ms; 0 means delayed mode is not active. */
    @Volatile private var delayMs = 0L

    /** When true, [fireUrl] and [fireErrorUrls] discard immediately (ad closed). */
    @Volatile private var discarded = false

    /**
     * Canonical delay-window flag.
     *
     * All reads and writes to this field are inside [queueLock]. The
     * true→false transition happens entirely within a single
     * [onPlaybackProgress] synchronized block, together with the queue
     * snapshot. [fireUrl] always reads this flag *inside* its own
     * synchronized block, so the value it sees is consistent with the queue.
     */
    private var windowOpen = true

    /**
     * Guards queue, windowOpen, cumulativePlayedMs and lastProgressMs.
     */
    private val queueLock = Any()
    private val queue = mutableListOf<String>()

    // -------------------------------------------------------------------------
    // Delay configuration
    // -------------------------------------------------------------------------

    /**
     * Configures the delay window.
     *
     * - [delayMs] = 0 (default): URL delivery is immediate.
     * - Negative values are treated as 0.
     */
    fun setDelayMs(delayMs: Long) {
        this.delayMs = delayMs.coerceAtLeast(0L)
    }

    // -------------------------------------------------------------------------
    // Delay hooks
    // -------------------------------------------------------------------------

    /**
     * Tracks playback progress for the delay window.
     *
     * The cumulative playback time is derived solely from the [positionMs]
     * progress callbacks. Buffering/stall intervals contribute zero progress
     * and are therefore naturally excluded from the delay.
     *
     * When [delayMs] is 0 this is a no-op.
     */
    fun onPlaybackProgress(positionMs: Long) {
        if (discarded) return
        if (delayMs <= 0L) return

        var toFlush: List<String>? = null
        synchronized(queueLock) {
            // Once the window is closed, progress no longer accumulates and nothing more is
            // flushed.
            if (!windowOpen) return

            val prev = lastProgressMs
            // A position at or below the previous one adds nothing. Example: positions 0, 400,
            // 1,900 add 400 + 1,000 (capped) = 1,400 ms.
            if (positionMs > prev) {
                // Delta is capped so SEEK/REPLAY/large jumps don't
                // inflate the delay window prematurely.
                val delta = (positionMs - prev).coerceAtMost(MAX_PROGRESS_DELTA_MS)
                cumulativePlayedMs += delta
            }
            // Updated even when going backwards, so forward playback after a rewind is counted
            // from the new position.
            lastProgressMs = positionMs

            // Example: with a delay of 5,000 ms, the queue flushes on the first call where the
            // credited total reaches 5,000.
            if (cumulativePlayedMs < delayMs) return

            // Threshold met — flip the window and snapshot+clear in the same
            // critical section so no concurrent fireUrl can enqueue after the
            // flip but before the snapshot.
            windowOpen = false
            toFlush = queue.toList()
            queue.clear()
        }
        // Sent outside the lock so HTTP calls never hold queueLock. Order is the enqueue order.
        toFlush?.forEach { dispatch(it) }
    }

    /** Resets the [lastProgressMs] baseline when the playback position starts over. */
    fun onPlaybackPositionReset() {
        synchronized(queueLock) { lastProgressMs = 0L }
        // cumulativePlayedMs persists — playback time in the ad doesn't reset
    }

    /** Marks the dispatcher as closed and drops any queued URLs. */
    fun discard() {
        discarded = true
        synchronized(queueLock) {
            // Closing the window means enqueueIfWindowOpen stops queueing for good.
            windowOpen = false
            queue.clear()
        }
    }

    // -------------------------------------------------------------------------
    // Tracking event dispatch
    // -------------------------------------------------------------------------

    fun fireEvent(trackingEvent: TrackingEvent) {
        fireUrl(trackingEvent.url)
    }

    fun fireEvents(trackingEvents: List<TrackingEvent>) {
        trackingEvents.forEach { fireEvent(it) }
    }

    /**
     * Fires [trackingEvent] only once until [reset] is called.
     */
    fun fireEventOnce(trackingEvent: TrackingEvent) {
        // Type is part of the key, so the same URL under two event types fires once per type.
        val eventKey = "${trackingEvent.type}_${trackingEvent.url}"
        // The key is marked before the discard check in fireUrl. An event fired after discard() is
        // still recorded and will not fire after a later discard is lifted only by reset().
        if (!firedEvents.add(eventKey)) return
        fireUrl(trackingEvent.url)
    }

    /**
     * Fires each event in [trackingEvents] using [fireEventOnce] semantics.
     */
    fun fireEventsOnce(trackingEvents: List<TrackingEvent>) {
        trackingEvents.forEach { fireEventOnce(it) }
    }

    /**
     * Fires URLs without checking or recording any event type.
     *
     * Use this for impression or click tracking URLs supplied separately
     * from [TrackingEvent]s.
     */
    fun fireUrls(urls: List<String>) {
        urls.forEach { fireUrl(it) }
    }

    /**
     * Fires [url] after macro substitution.
     *
     * When a configured delay is still pending
     * ([setDelayMs] called but threshold not yet reached), the URL is
     * queued and delivered on flush. After it has flushed (or before
     * [setDelayMs] is called) URLs are delivered synchronously.
     */
    fun fireUrl(url: String) {
        if (discarded) return

        // Macros are expanded before queueing. A delayed URL carries the timestamp and playhead of
        // this call, not of its later delivery.
        val processed = processMacros(url)
        if (enqueueIfWindowOpen(processed)) return
        dispatch(processed)
    }

    /**
     * Fires [url] only once until [reset] is called.
     */
    fun fireUrlOnce(url: String) {
        if (!firedEvents.add(url)) return
        fireUrl(url)
    }

    /**
     * Fires each URL in [urls] using [fireUrlOnce] semantics.
     */
    fun fireUrlsOnce(urls: List<String>) {
        urls.forEach { fireUrlOnce(it) }
    }

    /** Clears the fired-event deduplication set. */
    fun reset() {
        firedEvents.clear()
    }

    // -------------------------------------------------------------------------
    // Error URL dispatch
    // -------------------------------------------------------------------------

    /**
     * Fires error URLs with the [ERRORCODE] macro substituted by [errorCode].
     */
    fun fireErrorUrls(urls: List<String>, errorCode: Int) {
        if (discarded) return
        urls.forEach { rawUrl ->
            val processed = processMacros(rawUrl)
                .replace("[ERRORCODE]", errorCode.toString())
                .replace("%5BERRORCODE%5D", errorCode.toString())
            // Error URLs are held by the delay window like any other URL.
            if (enqueueIfWindowOpen(processed)) return@forEach
            dispatch(processed)
        }
    }

    // -------------------------------------------------------------------------
    // Internals
    // -------------------------------------------------------------------------

    /**
     * Tries to enqueue [processedUrl] for the delay window.
     *
     * @return `true` if the URL was enqueued (queued for later delivery or
     *         discarded), `false` if the window is closed and delivery should
     *         proceed immediately.
     */
    private fun enqueueIfWindowOpen(processedUrl: String): Boolean {
        // windowOpen starts true, so a positive delay set before the threshold is reached queues
        // every URL from that point on.
        if (delayMs <= 0L) return false

        synchronized(queueLock) {
            // Re-checked under the lock so a URL that passed the early check in fireUrl is not
            // queued after discard() cleared the queue. Returning true stops the caller from
            // dispatching it.
            if (discarded) return true
            if (!windowOpen) return false
            queue.add(processedUrl)
            return true
        }
    }

    private fun dispatch(processedUrl: String) {
        httpClient.fireAndForget(processedUrl)
    }

    /**
     * Replaces VAST macros with actual values.
     *
     * Both literal ([[MACRO]]) and percent-encoded (%5BMACRO%5D) forms are
     * replaced.
     */
    private fun processMacros(url: String): String {
        // One timestamp is shared by CACHEBUSTING and TIMESTAMP within a single URL.
        val timestamp = System.currentTimeMillis().toString()
        val contentPlayhead = formatPlayhead(currentPositionMs)
        return url
            .replace("[CACHEBUSTING]", timestamp)
            .replace("[TIMESTAMP]", timestamp)
            .replace("[CONTENTPLAYHEAD]", contentPlayhead)
            .replace("[MEDIAPLAYHEAD]", contentPlayhead)
            .replace("%5BCACHEBUSTING%5D", timestamp)
            .replace("%5BTIMESTAMP%5D", timestamp)
            .replace("%5BCONTENTPLAYHEAD%5D", contentPlayhead)
            .replace("%5BMEDIAPLAYHEAD%5D", contentPlayhead)
    }

    private fun formatPlayhead(positionMs: Long): String {
        // Example: 3,723,456 ms formats as 01:02:03.456.
        val totalSeconds = positionMs / 1000
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        val millis = positionMs % 1000
        return "%02d:%02d:%02d.%03d".format(hours, minutes, seconds, millis)
    }
}
