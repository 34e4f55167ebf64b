package com.zenvitec.vastplayer

import com.zenvitec.vastplayer.internal.domain.model.MediaFile
import com.zenvitec.vastplayer.internal.domain.model.TrackingEvent
import com.zenvitec.vastplayer.internal.domain.model.VideoClicks

/**
 * A flattened representation of a parsed VAST ad.
 *
 * @property adId `id` attribute of `<Ad>`.
 * @property adSystem `<AdSystem>` value.
 * @property adTitle `<AdTitle>` value.
 * @property description `<Description>` value.
 * @property durationMs Linear creative duration in milliseconds.
 * @property skipOffsetMs Creative skip offset in milliseconds, or null for a non-skippable ad.
 * @property mediaFileUrl URL of the chosen MediaFile.
 * @property mediaFileWidth Chosen media file width.
 * @property mediaFileHeight Chosen media file height.
 * @property clickThroughUrl `<ClickThrough>` URL, or null if missing.
 * @property mediaFiles All MediaFiles from the Linear creative.
 * @property trackingEvents `<TrackingEvent>` list.
 * @property impressionUrls `<Impression>` URLs.
 * @property errorUrls `<Error>` URLs.
 * @property clickTrackingUrls `<ClickTracking>` URLs.
 * @property customClickUrls `<CustomClick>` URLs.
 */
class VastAd internal constructor(
    val adId: String?,
    val adSystem: String?,
    val adTitle: String?,
    val description: String?,
    val durationMs: Long,
    val skipOffsetMs: Long?,
    val mediaFileUrl: String,
    val mediaFileWidth: Int,
    val mediaFileHeight: Int,
    val clickThroughUrl: String?,
    internal val mediaFiles: List<MediaFile>,
    internal val trackingEvents: List<TrackingEvent>,
    internal val impressionUrls: List<String>,
    internal val errorUrls: List<String>,
    internal val clickTrackingUrls: List<String>,
    internal val customClickUrls: List<String>,
    internal val videoClicks: VideoClicks?,
) {
    /** Whether this VAST ad exposes a creative skip offset. */
    val isSkippable: Boolean get() = skipOffsetMs != null

    /** Linear creative duration in whole seconds, rounded up. */
    val durationSeconds: Int get() = msToSecCeil(durationMs)

    /** Creative skip offset in whole seconds, rounded up, or null for a non-skippable ad. */
    val skipOffsetSeconds: Int? get() = skipOffsetMs?.let { msToSecCeil(it) }

    /**
     * Only the ad id, title, duration and chosen media URL are printed. The media file list,
     * tracking events and all tracking URL lists are left out of the output.
     */
    override fun toString(): String =
        "VastAd(adId=$adId, adTitle=$adTitle, durationMs=$durationMs, mediaFileUrl=$mediaFileUrl)"

    /**
     * Adding 999 before integer division rounds any partial second up: 1000 ms gives 1, 1001 ms
     * gives 2, and 0 ms gives 0. The result is capped at Int.MAX_VALUE so that toInt() cannot wrap
     * a very large duration into a negative number of seconds.
     */
    private fun msToSecCeil(ms: Long): Int =
        ((ms + 999L) / 1000L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
}
