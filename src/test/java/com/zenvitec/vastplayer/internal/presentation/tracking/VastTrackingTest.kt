/*
 * Each test gets its own recording HTTP server and dispatcher. It builds a PlaybackTracker whose
 * event URLs and impression URL point at that server, drives playback callbacks and compares the
 * set of request paths that arrive. The server answers every path with an empty 204 and queues
 * path plus query. received() drains that queue with a timeout and then checks that nothing else
 * arrives. The server is stopped after each test.
 */
package com.zenvitec.vastplayer.internal.presentation.tracking

import com.sun.net.httpserver.HttpServer
import com.zenvitec.vastplayer.internal.data.network.HttpClient
import com.zenvitec.vastplayer.internal.domain.model.TrackingEvent
import com.zenvitec.vastplayer.internal.domain.model.TrackingEvent.Type
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** PlaybackTracker and TrackingEventDispatcher firing through HttpClient to a server on loopback. */
class VastTrackingTest {
    private val hits = LinkedBlockingQueue<String>()
    /**
     * Port 0 lets the system pick a free port, and base reads the one chosen.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            hits.add(exchange.requestURI.toString())
            // A response length of -1 sends no body.
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val dispatcher = TrackingEventDispatcher(HttpClient())

    @After
    fun stop() = server.stop(0)

    private fun tracker(vararg events: Pair<Type, String>) = PlaybackTracker(
        events.map { TrackingEvent(it.first, base + it.second) }, listOf("$base/imp"), dispatcher
    )

    /** The next [count] requests in any order (each ping has its own thread), then nothing more. */
    private fun received(count: Int): Set<String> {
        // A missing request becomes the marker text, so a timeout fails the set comparison instead
        // of adding null.
        val got = (1..count).map { hits.poll(5, TimeUnit.SECONDS) ?: "timed out" }.toSet()
        // The short extra wait catches a duplicate or unexpected ping.
        assertNull(hits.poll(200, TimeUnit.MILLISECONDS))
        return got
    }

    @Test
    fun startFiresImpressionCreativeViewAndStartOnce() {
        val tracker = tracker(Type.CREATIVE_VIEW to "/cv", Type.START to "/start", Type.COMPLETE to "/done")
        tracker.onPlaybackStarted()
        // The second start adds nothing, so exactly three requests arrive.
        tracker.onPlaybackStarted()
        assertEquals(setOf("/imp", "/cv", "/start"), received(3))
    }

    @Test
    fun quartilesFireOnceAsProgressPassesThem() {
        val tracker = tracker(
            Type.FIRST_QUARTILE to "/q1", Type.MIDPOINT to "/mid", Type.THIRD_QUARTILE to "/q3"
        )
        // With a duration of 0 nothing fires, and 2,000 of 10,000 is 20%, still short of the first
        // quartile.
        tracker.onProgress(2_000, 0)
        tracker.onProgress(2_000, 10_000)
        assertEquals(emptySet<String>(), received(0))
        // 2,500 of 10,000 is exactly 25%, so reaching the quartile mark is enough.
        tracker.onProgress(2_500, 10_000)
        assertEquals(setOf("/q1"), received(1))
        tracker.onProgress(6_000, 10_000)
        // A repeated 60% does not send /mid again.
        tracker.onProgress(6_000, 10_000)
        assertEquals(setOf("/mid"), received(1))
        tracker.onProgress(9_000, 10_000)
        // 90% has passed the third quartile; reaching the end fires nothing more, as no COMPLETE
        // URL was given.
        tracker.onProgress(10_000, 10_000)
        assertEquals(setOf("/q3"), received(1))
    }

    @Test
    fun playheadAndErrorCodeMacrosAreFilled() {
        val tracker = tracker(Type.FIRST_QUARTILE to "/q1?t=[CONTENTPLAYHEAD]&m=%5BMEDIAPLAYHEAD%5D")
        // 3,723,456 ms is 1 h 2 min 3.456 s, giving 01:02:03.456 for both the bracketed and the
        // percent-encoded macro; at 37% only the first quartile is due.
        tracker.onProgress(3_723_456, 10_000_000)
        assertEquals(setOf("/q1?t=01:02:03.456&m=01:02:03.456"), received(1))

        // Error URLs come from the caller, and 405 replaces both macro forms.
        tracker.onError(listOf("$base/err?c=[ERRORCODE]", "$base/err2?c=%5BERRORCODE%5D"), 405)
        assertEquals(setOf("/err?c=405", "/err2?c=405"), received(2))
    }

    @Test
    fun withADelayUrlsWaitUntilThatMuchPlaybackHasPassed() {
        dispatcher.setDelayMs(2_000)
        val tracker = tracker(Type.START to "/start")
        tracker.onPlaybackStarted()
        // These 800 ms of playback count in full.
        dispatcher.onPlaybackProgress(800)
        // A seek counts at most one second.
        dispatcher.onPlaybackProgress(5_000)
        // 800 plus the capped 1,000 makes 1,800, under the 2,000 delay, so the impression and
        // start pings are still held.
        assertEquals(emptySet<String>(), received(0))

        // 200 more makes 2,000, which releases both held pings.
        dispatcher.onPlaybackProgress(5_200)
        assertEquals(setOf("/imp", "/start"), received(2))
        // Once the delay has been reached, a click fires at once.
        tracker.onVideoClicked(listOf("$base/click"))
        assertEquals(setOf("/click"), received(1))
    }
}
