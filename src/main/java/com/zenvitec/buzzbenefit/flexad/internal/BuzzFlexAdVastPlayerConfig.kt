/*
 * Holds VAST player settings: connect and read timeouts in milliseconds (15000 each by default)
 * and a maximum wrapper depth defaulting to 5.
 */
package com.zenvitec.buzzbenefit.flexad.internal

internal data class BuzzFlexAdVastPlayerConfig(
    val connectTimeoutMs: Int = DEFAULT_CONNECT_TIMEOUT,
    val readTimeoutMs: Int = DEFAULT_READ_TIMEOUT,
    val maxWrapperDepth: Int = DEFAULT_MAX_WRAPPER_DEPTH,
) {
    companion object {
        const val DEFAULT_CONNECT_TIMEOUT = 15000
        const val DEFAULT_READ_TIMEOUT = 15000
        const val DEFAULT_MAX_WRAPPER_DEPTH = 5
    }
}
