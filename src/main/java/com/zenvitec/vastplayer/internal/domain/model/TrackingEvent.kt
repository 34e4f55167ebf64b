/*
 * Links one kind of playback or ad event to the URL reported for it, with an optional offset in
 * milliseconds that stays null unless given.
 */
package com.zenvitec.vastplayer.internal.domain.model

data class TrackingEvent(
    val type: Type,
    val url: String,
    val offsetMs: Long? = null,
) {
    enum class Type {
        IMPRESSION,
        CREATIVE_VIEW,
        START,
        FIRST_QUARTILE,
        MIDPOINT,
        THIRD_QUARTILE,
        COMPLETE,
        PAUSE,
        RESUME,
        SKIP,
        MUTE,
        UNMUTE,
        FULLSCREEN,
        EXIT_FULLSCREEN,
        CLOSE,
        CLOSE_LINEAR,
        PROGRESS,
        ERROR,
    }
}
