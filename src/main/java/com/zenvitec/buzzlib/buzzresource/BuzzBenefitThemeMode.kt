package com.zenvitec.buzzlib.buzzresource

/**
 * Which colours BuzzBenefitColorTheme gives: always light, always dark, or following the system's night mode.
 */
enum class BuzzBenefitThemeMode {
    LIGHT,
    DARK,
    SYSTEM
}
