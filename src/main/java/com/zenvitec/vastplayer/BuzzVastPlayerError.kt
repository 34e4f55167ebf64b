package com.zenvitec.vastplayer

/**
 * Errors that the VAST player can report through its public APIs.
 *
 * @property message A human-readable error message suitable for diagnostics.
 * @property cause The underlying cause, when one is available.
 * @property errorCode The VAST error code associated with the failure.
 */
sealed class BuzzVastPlayerError(
    open val message: String?,
    open val cause: Throwable?,
    open val errorCode: VastErrorCode,
) {

    /**
     * Loading or parsing the VAST response failed.
     *
     * @property errorCode VAST error code associated with the failure.
     */
    data class ParsingError(
        override val errorCode: VastErrorCode,
        override val message: String? = null,
        override val cause: Throwable? = null,
    ) : BuzzVastPlayerError(message, cause, errorCode)

    /**
     * The VAST response contained no playable ad.
     *
     * @property errorCode VAST error code associated with the failure.
     */
    data class NoAdError(
        override val errorCode: VastErrorCode,
        override val message: String? = null,
        override val cause: Throwable? = null,
    ) : BuzzVastPlayerError(message, cause, errorCode)

    /**
     * A playback failure occurred while preparing or playing the selected media.
     *
     * @property errorCode VAST error code associated with the failure.
     */
    data class PlaybackError(
        override val errorCode: VastErrorCode,
        override val message: String? = null,
        override val cause: Throwable? = null,
    ) : BuzzVastPlayerError(message, cause, errorCode)

    /**
     * A network transport failure occurred while loading the VAST response.
     * Always reports [VastErrorCode.NETWORK_ERROR].
     *
     * @property statusCode HTTP status code, or null when only the local exception is available.
     */
    data class NetworkError(
        override val message: String? = null,
        override val cause: Throwable? = null,
        val statusCode: Int? = null,
    ) : BuzzVastPlayerError(message, cause, VastErrorCode.NETWORK_ERROR)

    /**
     * A VAST `<CompanionAds>` request failed.
     *
     * @property errorCode VAST error code associated with the failure.
     */
    data class CompanionError(
        override val errorCode: VastErrorCode,
        override val message: String? = null,
        override val cause: Throwable? = null,
    ) : BuzzVastPlayerError(message, cause, errorCode)

    /**
     * A VAST `<NonLinearAds>` request failed.
     *
     * @property errorCode VAST error code associated with the failure.
     */
    data class NonLinearError(
        override val errorCode: VastErrorCode,
        override val message: String? = null,
        override val cause: Throwable? = null,
    ) : BuzzVastPlayerError(message, cause, errorCode)

    /**
     * An unexpected failure occurred while handling the VAST ad.
     *
     * @property errorCode VAST error code associated with the failure. Defaults to
     * [VastErrorCode.UNDEFINED_ERROR].
     */
    data class UnknownError(
        override val errorCode: VastErrorCode = VastErrorCode.UNDEFINED_ERROR,
        override val message: String? = null,
        override val cause: Throwable? = null,
    ) : BuzzVastPlayerError(message, cause, errorCode)
}
