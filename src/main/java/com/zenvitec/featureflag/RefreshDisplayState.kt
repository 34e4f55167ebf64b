/*
 * Maps a flag string to a refresh delay by case-insensitive name match, so unmatched strings give
 * ALL_ZERO with 0 ms.
 */
package com.zenvitec.featureflag

public enum class RefreshDisplayState(public val delayTimeMs: Long) {
    ALL_ZERO(0),
    ALL_ONE(1000),
    ;

    internal companion object {
        val DEFAULT = ALL_ZERO

        fun fromString(value: String): RefreshDisplayState {
            return entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: DEFAULT
        }
    }
}
