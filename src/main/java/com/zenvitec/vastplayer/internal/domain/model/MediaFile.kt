/*
 * Describes one video rendition an ad can play, with its source URL, pixel dimensions and optional
 * delivery, type, bitrate and scaling hints.
 */
package com.zenvitec.vastplayer.internal.domain.model

data class MediaFile(
    val url: String,
    val delivery: String?,
    val type: String?,
    val width: Int,
    val height: Int,
    val bitrate: Int?,
    val scalable: Boolean?,
    val maintainAspectRatio: Boolean?,
) {
    /**
     * Pixel area, so a 1280 by 720 file gives 921600.
     */
    fun getResolution(): Int = width * height

    companion object {
        val SUPPORTED_MIME_TYPES = listOf(
            "video/mp4",
            "video/3gpp",
            "video/webm",
        )
    }
}
