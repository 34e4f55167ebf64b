/*
 * Holds player settings in an immutable data class whose defaults come from the companion
 * constants, so a bare constructor call and an untouched Builder give equal configs. The Builder
 * keeps its own mutable copy of each field. Its setters return the same Builder for chaining, and
 * build() copies the current values into a new config, so the Builder can be reused afterwards.
 */
package com.zenvitec.vastplayer

/**
 * Configuration for BuzzVastPlayer
 */
data class BuzzVastPlayerConfig(
    val connectTimeoutMs: Int = DEFAULT_CONNECT_TIMEOUT,
    val readTimeoutMs: Int = DEFAULT_READ_TIMEOUT,
    val maxWrapperDepth: Int = DEFAULT_MAX_WRAPPER_DEPTH,
    val preferredBitrate: Int? = null,
    val maxBitrate: Int? = null,
    val preferredMimeTypes: List<String> = DEFAULT_MIME_TYPES
) {
    companion object {
        const val DEFAULT_CONNECT_TIMEOUT = 10000
        const val DEFAULT_READ_TIMEOUT = 10000
        const val DEFAULT_MAX_WRAPPER_DEPTH = 5
        /**
         * Every config that does not override the MIME types shares this one list instance, in the
         * order given.
         */
        val DEFAULT_MIME_TYPES = listOf(
            "video/mp4",
            "video/3gpp",
            "video/webm"
        )

        fun builder() = Builder()
    }

    class Builder {
        private var connectTimeoutMs: Int = DEFAULT_CONNECT_TIMEOUT
        private var readTimeoutMs: Int = DEFAULT_READ_TIMEOUT
        private var maxWrapperDepth: Int = DEFAULT_MAX_WRAPPER_DEPTH
        /**
         * Null means unset. The setters below take a non-null Int, so a bitrate set through the
         * Builder cannot be cleared back to null.
         */
        private var preferredBitrate: Int? = null
        private var maxBitrate: Int? = null
        private var preferredMimeTypes: List<String> = DEFAULT_MIME_TYPES

        fun connectTimeoutMs(timeout: Int) = apply { this.connectTimeoutMs = timeout }
        fun readTimeoutMs(timeout: Int) = apply { this.readTimeoutMs = timeout }
        fun maxWrapperDepth(depth: Int) = apply { this.maxWrapperDepth = depth }
        fun preferredBitrate(bitrate: Int) = apply { this.preferredBitrate = bitrate }
        fun maxBitrate(bitrate: Int) = apply { this.maxBitrate = bitrate }
        fun preferredMimeTypes(mimeTypes: List<String>) = apply { this.preferredMimeTypes = mimeTypes }

        fun build() = BuzzVastPlayerConfig(
            connectTimeoutMs = connectTimeoutMs,
            readTimeoutMs = readTimeoutMs,
            maxWrapperDepth = maxWrapperDepth,
            preferredBitrate = preferredBitrate,
            maxBitrate = maxBitrate,
            preferredMimeTypes = preferredMimeTypes
        )
    }
}
