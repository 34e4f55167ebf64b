package com.zenvitec.vastplayer

import android.os.Handler
import android.os.Looper

import com.zenvitec.vastplayer.internal.data.network.HttpClient
import com.zenvitec.vastplayer.internal.data.network.NetworkResult
import com.zenvitec.vastplayer.internal.data.parser.VastParser
import com.zenvitec.vastplayer.internal.domain.model.MediaFile
import com.zenvitec.vastplayer.internal.domain.model.TrackingEvent
import com.zenvitec.vastplayer.internal.domain.model.VastAdElement

/**
 * Main entry point for loading and parsing VAST ads.
 *
 * Handles the full VAST flow: HTTP fetching → XML parsing → wrapper resolution →
 * ad selection. Returns a [VastAd] ready for display.
 *
 * Usage:
 * ```
 * val player = BuzzVastPlayer()
 * player.loadAd(vastUrl, listener = object : BuzzVastPlayerListener {
 *     override fun onAdLoaded(vastAd: VastAd) {
 *         // Display the ad
 *     }
 *     override fun onAdError(error: BuzzVastPlayerError) {
 *         // Handle error
 *     }
 * })
 * ```
 *
 * Can also be initialized with a pre-fetched VAST XML string:
 * ```
 * player.loadAd(vastXmlString, listener = listener)
 * ```
 */
class BuzzVastPlayer {

    /**
     * All listener callbacks are posted to the main looper, whichever thread finished the work.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val parser = VastParser()

    /**
     * Written by cancel() and the load paths, and read inside fetch callbacks and posted
     * main-thread blocks.
     */
    @Volatile
    private var isCancelled = false

    /**
     * Raised by cancel(). Fetch callbacks and posted blocks of a load started before it see a
     * different value and stop, even when a newer load has cleared isCancelled.
     */
    @Volatile
    private var loadGeneration = 0

    /** Whether a loadAd operation is currently in progress. */
    @Volatile
    var isLoading: Boolean = false
        private set

    /**
     * Cancels any in-progress loadAd operation.
     *
     * The listener will not receive a callback after cancellation.
     * A new loadAd call can be made immediately after cancelling.
     */
    fun cancel() {
        isCancelled = true
        loadGeneration++
        isLoading = false
    }

    /**
     * Loads and parses a VAST ad.
     *
     * The [vastUrl] parameter accepts either a URL string or raw VAST XML string.
     * If the trimmed string starts with `<`, it is treated as VAST XML directly.
     * Otherwise, it is treated as a URL and fetched via HTTP.
     *
     * @param vastUrl VAST tag URL or raw VAST XML string.
     * @param config Configuration for loading and playback.
     * @param listener Callback for success or error.
     */
    fun loadAd(
        vastUrl: String,
        config: BuzzVastPlayerConfig = BuzzVastPlayerConfig(),
        listener: BuzzVastPlayerListener
    ) {
        // Leading whitespace is ignored when detecting XML, but the untrimmed string is passed on.
        if (vastUrl.trim().startsWith("<")) {
            loadAdFromXml(vastUrl, config, listener)
        } else {
            loadAdUrl(vastUrl, config, listener)
        }
    }

    /**
     * Loads and parses a VAST ad from a URL.
     *
     * Fetches the VAST XML from the specified URL and resolves wrappers,
     * then calls [BuzzVastPlayerListener.onAdLoaded] with the selected ad,
     * or [BuzzVastPlayerListener.onAdError] on failure.
     *
     * @param vastUrl URL to the VAST tag.
     * @param config Configuration for loading and playback.
     * @param listener Callback for success or error.
     */
    private fun loadAdUrl(
        vastUrl: String,
        config: BuzzVastPlayerConfig = BuzzVastPlayerConfig(),
        listener: BuzzVastPlayerListener
    ) {
        // Clearing the flag lets a load start right after cancel(). The cancelled load's callbacks
        // are told apart by loadGeneration.
        isCancelled = false
        isLoading = true
        // A fresh client per load, built with the configured timeouts. It is reused for every
        // wrapper fetch and error ping in this chain.
        val httpClient = HttpClient(
            connectTimeoutMs = config.connectTimeoutMs,
            readTimeoutMs = config.readTimeoutMs
        )

        val generation = loadGeneration
        httpClient.fetchString(vastUrl) { result ->
            if (generation != loadGeneration) return@fetchString
            if (isCancelled) { isLoading = false; return@fetchString }
            when (result) {
                is NetworkResult.Success -> {
                    // The chain starts at depth 0 with nothing accumulated from wrappers.
                    parseAndResolve(result.data, config, httpClient, listener, 0, emptyList(), emptyList(), emptyList(), emptyList())
                }
                is NetworkResult.Error -> {
                    // No error URLs are pinged here, because none are known before the first
                    // document is parsed.
                    notifyError(listener, BuzzVastPlayerError.NetworkError(
                        message = result.exception.message,
                        cause = result.exception,
                        statusCode = result.statusCode
                    ))
                }
            }
        }
    }

    /**
     * Loads and parses a VAST ad from a pre-fetched XML string.
     *
     * Parses the provided VAST XML and resolves wrappers if needed,
     * then calls [BuzzVastPlayerListener.onAdLoaded] with the selected ad,
     * or [BuzzVastPlayerListener.onAdError] on failure.
     *
     * @param vastXml Raw VAST XML string.
     * @param config Configuration for loading and playback.
     * @param listener Callback for success or error.
     */
    private fun loadAdFromXml(
        vastXml: String,
        config: BuzzVastPlayerConfig = BuzzVastPlayerConfig(),
        listener: BuzzVastPlayerListener
    ) {
        isCancelled = false
        isLoading = true
        val httpClient = HttpClient(
            connectTimeoutMs = config.connectTimeoutMs,
            readTimeoutMs = config.readTimeoutMs
        )

        // Parsing runs synchronously on the caller's thread. The result is still delivered through
        // the main-thread handler.
        parseAndResolve(vastXml, config, httpClient, listener, 0, emptyList(), emptyList(), emptyList(), emptyList())
    }

    /**
     * Parses VAST XML, then either resolves a wrapper or selects an inline ad.
     *
     * Wrapper resolution:
     * 1. Collect impression URLs, tracking events, error URLs, and click-tracking from wrapper
     * 2. Fetch the wrapped VAST from vastAdTagUri
     * 3. Recursively call parseAndResolve (up to maxWrapperDepth)
     *
     * Tracking events are accumulated across wrapper levels:
     * wrapper-level events appear before inline-level events.
     *
     * @param accumulatedTrackingEvents Tracking events collected from parent wrappers.
     * @param accumulatedImpressionUrls Impression URLs collected from parent wrappers.
     * @param accumulatedErrorUrls Error URLs collected from parent wrappers.
     * @param accumulatedClickTrackingUrls Click-tracking URLs collected from parent wrappers.
     */
    private fun parseAndResolve(
        xmlString: String,
        config: BuzzVastPlayerConfig,
        httpClient: HttpClient,
        listener: BuzzVastPlayerListener,
        wrapperDepth: Int,
        accumulatedTrackingEvents: List<TrackingEvent>,
        accumulatedImpressionUrls: List<String>,
        accumulatedErrorUrls: List<String>,
        accumulatedClickTrackingUrls: List<String>
    ) {
        if (isCancelled) { isLoading = false; return }

        // The parser's exception type is not narrowed; any failure maps to XML_PARSE_ERROR. Only
        // error URLs from parent wrappers are pinged, because this document's own error URL could
        // not be read.
        val vastDocument = try {
            parser.parse(xmlString)
        } catch (e: Exception) {
            val parsingError = BuzzVastPlayerError.ParsingError(
                errorCode = VastErrorCode.XML_PARSE_ERROR,
                message = "Failed to parse VAST XML: ${e.message}",
                cause = e
            )
            fireErrorUrls(httpClient, accumulatedErrorUrls, parsingError.errorCode.code)
            notifyError(listener, parsingError)
            return
        }

        // VAST 2.0~4.3 version check
        if (wrapperDepth == 0 && !isSupportedVersion(vastDocument.version)) {
            val versionError = BuzzVastPlayerError.ParsingError(
                errorCode = VastErrorCode.VAST_VERSION_NOT_SUPPORTED,
                message = "VAST version not supported: ${vastDocument.version}"
            )
            fireErrorUrls(httpClient, accumulatedErrorUrls + listOfNotNull(vastDocument.errorUrl), versionError.errorCode.code)
            notifyError(listener, versionError)
            return
        }

        if (vastDocument.isEmpty) {
            val noAdError = BuzzVastPlayerError.NoAdError(
                errorCode = VastErrorCode.NO_VAST_RESPONSE_AFTER_WRAPPER
            )
            fireErrorUrls(httpClient, accumulatedErrorUrls + listOfNotNull(vastDocument.errorUrl), noAdError.errorCode.code)
            notifyError(listener, noAdError)
            return
        }

        // Only the first Ad element in sequence is used; others are ignored
        val firstAd = vastDocument.adsSortedBySequence.firstOrNull()

        when (firstAd) {
            is VastAdElement.InlineAd -> {
                processInlineAd(
                    inlineAd = firstAd,
                    config = config,
                    httpClient = httpClient,
                    listener = listener,
                    accumulatedTrackingEvents = accumulatedTrackingEvents,
                    accumulatedImpressionUrls = accumulatedImpressionUrls,
                    accumulatedErrorUrls = accumulatedErrorUrls + listOfNotNull(vastDocument.errorUrl),
                    accumulatedClickTrackingUrls = accumulatedClickTrackingUrls
                )
            }
            is VastAdElement.WrapperAd -> {
                // Depth counts the wrapper levels already followed. With maxWrapperDepth 3,
                // wrappers at depths 0, 1 and 2 are fetched, and a wrapper at depth 3 fails here.
                // With 0, no wrapper is ever followed.
                if (wrapperDepth >= config.maxWrapperDepth) {
                    val wrapperLimitError = BuzzVastPlayerError.NoAdError(
                        errorCode = VastErrorCode.WRAPPER_LIMIT_REACHED,
                        message = "Maximum wrapper depth exceeded: $wrapperDepth"
                    )
                    fireErrorUrls(httpClient, accumulatedErrorUrls + listOfNotNull(firstAd.errorUrl, vastDocument.errorUrl), wrapperLimitError.errorCode.code)
                    notifyError(listener, wrapperLimitError)
                    return
                }

                // Collect tracking events, click-tracking, impressions, and errors from wrapper
                val wrapperLinearCreatives = firstAd.creatives
                    .mapNotNull { it.linear }
                val wrapperTrackingEvents = wrapperLinearCreatives
                    .flatMap { it.trackingEvents }
                val wrapperClickTracking = wrapperLinearCreatives
                    .mapNotNull { it.videoClicks }
                    .flatMap { it.clickTrackingUrls }
                // Lists grow outer to inner. The inline level appends last, so wrapper pings
                // precede inline ones.
                val combinedTrackingEvents = accumulatedTrackingEvents + wrapperTrackingEvents
                val combinedImpressionUrls = accumulatedImpressionUrls + firstAd.impressionUrls
                // Error URLs are ordered parent wrappers first, then this wrapper's Ad, then this
                // document's root.
                val combinedErrorUrls = accumulatedErrorUrls + listOfNotNull(firstAd.errorUrl, vastDocument.errorUrl)
                val combinedClickTrackingUrls = accumulatedClickTrackingUrls + wrapperClickTracking

                val generation = loadGeneration
                httpClient.fetchString(firstAd.vastAdTagUri) { result ->
                    if (generation != loadGeneration) return@fetchString
                    if (isCancelled) { isLoading = false; return@fetchString }
                    when (result) {
                        is NetworkResult.Success -> {
                            parseAndResolve(
                                xmlString = result.data,
                                config = config,
                                httpClient = httpClient,
                                listener = listener,
                                wrapperDepth = wrapperDepth + 1,
                                accumulatedTrackingEvents = combinedTrackingEvents,
                                accumulatedImpressionUrls = combinedImpressionUrls,
                                accumulatedErrorUrls = combinedErrorUrls,
                                accumulatedClickTrackingUrls = combinedClickTrackingUrls
                            )
                        }
                        is NetworkResult.Error -> {
                            val wrapperNetworkError = BuzzVastPlayerError.NetworkError(
                                message = "Failed to load wrapper VAST: ${result.exception.message}",
                                cause = result.exception,
                                statusCode = result.statusCode
                            )
                            // Any failure to fetch the wrapped tag reports the WRAPPER_URI_TIMEOUT
                            // code to the error URLs, whatever the cause. The listener still
                            // receives a NetworkError with the HTTP status.
                            fireErrorUrls(httpClient, combinedErrorUrls, VastErrorCode.WRAPPER_URI_TIMEOUT.code)
                            notifyError(listener, wrapperNetworkError)
                        }
                    }
                }
            }
            else -> {
                // Reached when no Ad element exists or the first one is neither inline nor
                // wrapper.
                val noAdError = BuzzVastPlayerError.NoAdError(
                    errorCode = VastErrorCode.NO_VAST_RESPONSE_AFTER_WRAPPER
                )
                fireErrorUrls(httpClient, accumulatedErrorUrls + listOfNotNull(vastDocument.errorUrl), noAdError.errorCode.code)
                notifyError(listener, noAdError)
            }
        }
    }

    /**
     * Processes an inline ad: selects a creative and media file, then notifies success.
     */
    private fun processInlineAd(
        inlineAd: VastAdElement.InlineAd,
        config: BuzzVastPlayerConfig,
        httpClient: HttpClient,
        listener: BuzzVastPlayerListener,
        accumulatedTrackingEvents: List<TrackingEvent>,
        accumulatedImpressionUrls: List<String>,
        accumulatedErrorUrls: List<String>,
        accumulatedClickTrackingUrls: List<String>
    ) {
        // Find first linear creative
        val linearCreative = inlineAd.creatives
            .mapNotNull { it.linear }
            .firstOrNull()

        // Only the first creative with a linear part is considered. Non-linear creatives are
        // skipped.
        if (linearCreative == null) {
            val traffickingError = BuzzVastPlayerError.NoAdError(
                errorCode = VastErrorCode.TRAFFICKING_ERROR,
                message = "No linear creative found in inline ad"
            )
            fireErrorUrls(httpClient, accumulatedErrorUrls + listOfNotNull(inlineAd.errorUrl), traffickingError.errorCode.code)
            notifyError(listener, traffickingError)
            return
        }

        // Select best MediaFile
        val selectedMediaFile = selectMediaFile(linearCreative.mediaFiles, config)

        if (selectedMediaFile == null) {
            val mediaFileError = BuzzVastPlayerError.PlaybackError(
                errorCode = VastErrorCode.LINEAR_FILE_NOT_FOUND,
                message = "No suitable media file found"
            )
            fireErrorUrls(httpClient, accumulatedErrorUrls + listOfNotNull(inlineAd.errorUrl), mediaFileError.errorCode.code)
            notifyError(listener, mediaFileError)
            return
        }

        // Merge all tracking events: wrapper events (outer) + inline events (inner)
        val allTrackingEvents = accumulatedTrackingEvents + linearCreative.trackingEvents

        // Merge impression URLs: wrapper first, then inline
        val allImpressionUrls = accumulatedImpressionUrls + inlineAd.impressionUrls

        // Merge error URLs: wrapper first, then inline
        val allErrorUrls = accumulatedErrorUrls + listOfNotNull(inlineAd.errorUrl)

        // Merge click tracking: wrapper first, then inline
        val allClickTrackingUrls = accumulatedClickTrackingUrls + (linearCreative.videoClicks?.clickTrackingUrls ?: emptyList())

        notifySuccess(listener, VastAd(
            id = inlineAd.id,
            adSystem = inlineAd.adSystem,
            adTitle = inlineAd.adTitle,
            description = inlineAd.description,
            duration = linearCreative.duration,
            skipOffset = linearCreative.skipOffset,
            mediaFileUrl = selectedMediaFile.url,
            mediaFileWidth = selectedMediaFile.width,
            mediaFileHeight = selectedMediaFile.height,
            clickThroughUrl = linearCreative.videoClicks?.clickThroughUrl,
            mediaFiles = linearCreative.mediaFiles,
            trackingEvents = allTrackingEvents,
            impressionUrls = allImpressionUrls,
            errorUrls = allErrorUrls,
            clickTrackingUrls = allClickTrackingUrls,
            customClickUrls = linearCreative.videoClicks?.customClickUrls ?: emptyList(),
            videoClicks = linearCreative.videoClicks
        ))
    }

    /**
     * Selects the best MediaFile based on config and supported formats.
     *
     * Selection algorithm:
     * 1. Filter by preferred MIME types (from config)
     * 2. If no match, return the first file with a supported MIME type, or else the first file
     * 3. Filter by maxBitrate
     * 4. Select by preferredBitrate or highest resolution
     */
    private fun selectMediaFile(
        mediaFiles: List<MediaFile>,
        config: BuzzVastPlayerConfig
    ): MediaFile? {
        if (mediaFiles.isEmpty()) return null

        // Step 1: Filter by preferred MIME types
        val preferredMimeFiles = mediaFiles.filter { file ->
            file.type?.lowercase() in config.preferredMimeTypes.map { it.lowercase() }
        }

        // The return inside this lambda leaves selectMediaFile itself, because ifEmpty is inline.
        // So when no file matches a preferred MIME type, the bitrate steps below are skipped
        // entirely. For example, with preferred types ["video/mp4"] and files [webm, 3gpp], the
        // first file whose type is in SUPPORTED_MIME_TYPES is returned, or the webm file if
        // neither is supported.
        val candidates = preferredMimeFiles.ifEmpty {
            // Step 2: Take the first supported format, falling back to the first file
            return mediaFiles.firstOrNull { file ->
                file.type?.lowercase() in MediaFile.SUPPORTED_MIME_TYPES.map { it.lowercase() }
            } ?: mediaFiles.firstOrNull()
        }

        // Step 3: Filter by maxBitrate (files without a bitrate are kept)
        val bitrateFiltered = config.maxBitrate?.let { maxBitrate ->
            candidates.filter { file -> file.bitrate.let { it == null || it <= maxBitrate } }
        } ?: candidates

        // If maxBitrate excludes every candidate, the unfiltered candidates are used again, so the
        // cap never yields null by itself.
        val finalCandidates = bitrateFiltered.ifEmpty { candidates }

        // Step 4: Select by preferredBitrate or highest resolution
        return if (config.preferredBitrate != null) {
            // A file without a bitrate is measured as 0. For example, with preferredBitrate 1000
            // and bitrates 800, 1500 and null, the distances are 200, 500 and 1000, so the 800
            // file wins. On a tie, the earlier file is kept.
            finalCandidates.minByOrNull { file ->
                kotlin.math.abs((file.bitrate ?: 0) - config.preferredBitrate)
            }
        } else {
            finalCandidates.maxByOrNull { it.resolution }
        }
    }

    private fun notifySuccess(listener: BuzzVastPlayerListener, vastAd: VastAd) {
        // Cancellation is checked both before posting and inside the posted block. cancel() can
        // run after the post but before the main thread executes it. isLoading is cleared before
        // posting, so it is already false when the listener runs.
        if (isCancelled) { isLoading = false; return }
        isLoading = false
        val generation = loadGeneration
        mainHandler.post {
            if (!isCancelled && generation == loadGeneration) {
                listener.onAdLoaded(vastAd)
            }
        }
    }

    /** VAST 2.0~4.3 지원 버전 목록. version이 null이면 지원으로 간주. */
    private fun isSupportedVersion(version: String?): Boolean {
        // Only exact strings match, so "4" or "3.0.1" are rejected.
        return version == null || version in SUPPORTED_VAST_VERSIONS
    }

    /**
     * Fires tracking callback URLs for error events (fire-and-forget).
     * Replaces [ERRORCODE] and %5BERRORCODE%5D macros with the actual error code.
     */
    private fun fireErrorUrls(httpClient: HttpClient, urls: List<String>, errorCode: Int) {
        // Each URL is pinged independently; an empty list sends nothing.
        urls.forEach { url ->
            val resolvedUrl = url
                .replace("[ERRORCODE]", errorCode.toString())
                .replace("%5BERRORCODE%5D", errorCode.toString())
            httpClient.fireAndForget(resolvedUrl)
        }
    }

    private fun notifyError(listener: BuzzVastPlayerListener, error: BuzzVastPlayerError) {
        // Same double cancellation check as notifySuccess, so a cancelled load never reaches
        // onAdError.
        if (isCancelled) { isLoading = false; return }
        isLoading = false
        val generation = loadGeneration
        mainHandler.post {
            if (!isCancelled && generation == loadGeneration) {
                listener.onAdError(error)
            }
        }
    }

    companion object {
        private val SUPPORTED_VAST_VERSIONS = setOf("2.0", "3.0", "4.0", "4.1", "4.2", "4.3")
    }
}
