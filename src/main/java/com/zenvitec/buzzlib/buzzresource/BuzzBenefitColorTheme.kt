package com.zenvitec.buzzlib.buzzresource

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable

import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils

import com.zenvitec.buzzlib.R
import com.zenvitec.buzzlib.logger.BuzzLog

import org.json.JSONObject

/**
 * Object that manages the color theme of the BenefitWeb.
 */
object BuzzBenefitColorTheme {
    private data class ColorSet(
        val light: Int,
        val dark: Int
    ) {
        /**
         * isLight is the result of isLightMode at call time, so a later setThemeMode changes what
         * the getters return.
         */
        fun colorFor(isLight: Boolean) = if (isLight) light else dark
    }

    private data class ThemePalette(
        val primary: ColorSet,
        val labelPointBase: ColorSet,
        val labelPointContent: ColorSet
    )

    private var themeMode: BuzzBenefitThemeMode = BuzzBenefitThemeMode.SYSTEM
    /**
     * The light and dark defaults are the same, so the theme mode changes nothing until
     * setThemeColors succeeds.
     */
    private val defaultColorSet = ColorSet(
        light = parseHexColor("#2563EB"),
        dark = parseHexColor("#2563EB")
    )
    private val defaultContentColorSet = ColorSet(
        light = parseHexColor("#F9F8FB"),
        dark = parseHexColor("#F9F8FB")
    )
    private var palette = ThemePalette(
        primary = defaultColorSet,
        labelPointBase = defaultColorSet,
        labelPointContent = defaultContentColorSet
    )


    /**
     * Create a themed context based on the current theme settings.
     *
     * @param context The original context.
     * @return The themed context.
     */
    fun getThemedContext(context: Context): Context {
        // Clearing only the night bits and setting NO or YES lets resources follow themeMode even
        // when the system setting differs, while keeping the other uiMode bits.
        val config = if (isLightMode(context)) {
            Configuration(context.resources.configuration).apply {
                uiMode = (uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()).or(
                    Configuration.UI_MODE_NIGHT_NO
                )
            }
        } else {
            Configuration(context.resources.configuration).apply {
                uiMode = (uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()).or(
                    Configuration.UI_MODE_NIGHT_YES
                )
            }
        }
        return context.createConfigurationContext(config)
    }

    /**
     * Returns whether the current theme is in light mode.
     *
     * @param context The Context used to check the system configuration.
     * @return `true` if light mode is active, `false` otherwise.
     */
    fun isLightMode(context: Context): Boolean {
        return when (themeMode) {
            BuzzBenefitThemeMode.LIGHT -> true
            BuzzBenefitThemeMode.DARK -> false
            BuzzBenefitThemeMode.SYSTEM -> {
                // UI_MODE_NIGHT_UNDEFINED counts as light, because only NIGHT_YES counts as dark.
                val currentNightMode =
                    context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                currentNightMode != Configuration.UI_MODE_NIGHT_YES
            }
        }
    }

    /**
     * Updates the theme mode.
     *
     * @param themeMode New theme mode to apply.
     */
    fun setThemeMode(themeMode: BuzzBenefitThemeMode) {
        BuzzLog.d(TAG, "updateThemeMode. old: ${this.themeMode}, new: $themeMode")
        this.themeMode = themeMode
    }

    /**
     * 테마 색상 json 문자열을 파싱하여 적용합니다.
     *
     * "light", "dark" 값이 없거나 형식이 맞지 않으면 기존 색상을 그대로 사용합니다.
     */
    fun setThemeColors(benefitWebThemeColorJsonString: String) {
        BuzzLog.d(TAG, "updateThemeColor 1\n\t$benefitWebThemeColorJsonString")
        val defaultColor = "#2563EB"
        val defaultContentColor = "#F9F8FB"
        var primaryLight = defaultColor
        var primaryDark = defaultColor
        var labelPointBaseLight = defaultColor
        var labelPointBaseDark = defaultColor
        var labelPointContentLight = defaultContentColor
        var labelPointContentDark = defaultContentColor

        try {
            val json = JSONObject(benefitWebThemeColorJsonString)
            // optString returns an empty string for a missing key, so a missing or blank value
            // takes the fallback after ?:. labelPointBase falls back to this theme's primary and
            // labelPointContent to the content default, so the CTA text stays readable on it.
            json.optJSONObject("light")?.let { light ->
                primaryLight = light.optString("primary")?.takeIf { it.isNotBlank() }
                    ?: defaultColor
                labelPointBaseLight = light.optString("labelPointBase")?.takeIf { it.isNotBlank() }
                    ?: primaryLight
                labelPointContentLight =
                    light.optString("labelPointContent")?.takeIf { it.isNotBlank() }
                        ?: defaultContentColor
            } ?: throw IllegalArgumentException("light is required.")

            // Each missing dark value copies the light value already resolved, e.g. light
            // {"primary":"#112233"} with dark {} gives "#112233" for both modes.
            json.optJSONObject("dark")?.let { dark ->
                primaryDark = dark.optString("primary")?.takeIf { it.isNotBlank() }
                    ?: primaryLight
                labelPointBaseDark = dark.optString("labelPointBase")?.takeIf { it.isNotBlank() }
                    ?: labelPointBaseLight
                labelPointContentDark =
                    dark.optString("labelPointContent")?.takeIf { it.isNotBlank() }
                        ?: labelPointContentLight
            } ?: throw IllegalArgumentException("dark is required.")

            // The palette is replaced in one assignment, only after all six colors parse. A bad
            // hex string in any field aborts the whole update, so readers never see a half-applied
            // palette.
            palette = ThemePalette(
                primary = ColorSet(
                    light = parseHexColor(primaryLight),
                    dark = parseHexColor(primaryDark)
                ),
                labelPointBase = ColorSet(
                    light = parseHexColor(labelPointBaseLight),
                    dark = parseHexColor(labelPointBaseDark)
                ),
                labelPointContent = ColorSet(
                    light = parseHexColor(labelPointContentLight),
                    dark = parseHexColor(labelPointContentDark)
                )
            )
        } catch (e: Exception) {
            BuzzLog.e(TAG, "Failed to parse BuzzBenefitWebThemeColor. Use default color.")
        }

        BuzzLog.d(
            TAG,
            "updateThemeColor 2\n" +
                    "\tprimaryColorLight: ${toHexString(palette.primary.light)} (${palette.primary.light})\n" +
                    "\tprimaryColorDark: ${toHexString(palette.primary.dark)} (${palette.primary.dark})\n" +
                    "\tlabelPointBaseLight: ${toHexString(palette.labelPointBase.light)} (${palette.labelPointBase.light})\n" +
                    "\tlabelPointBaseDark: ${toHexString(palette.labelPointBase.dark)} (${palette.labelPointBase.dark})\n" +
                    "\tlabelPointContentLight: ${toHexString(palette.labelPointContent.light)} (${palette.labelPointContent.light})\n" +
                    "\tlabelPointContentDark: ${toHexString(palette.labelPointContent.dark)} (${palette.labelPointContent.dark})\n"
        )
    }

    /**
     * @return The primary color adapted to the current theme.
     */
    fun getPrimaryColor(context: Context): Int =
        palette.primary.colorFor(isLightMode(context))

    /**
     * @return The base color of the CTA label point adapted to the current theme.
     */
    fun getLabelPointBase(context: Context): Int =
        palette.labelPointBase.colorFor(isLightMode(context))

    /**
     * @return The content color of the CTA label point adapted to the current theme.
     */
    fun getLabelPointContent(context: Context): Int =
        palette.labelPointContent.colorFor(isLightMode(context))

    /**
     * @return Button background drawable adapted to the current theme, including pressed state.
     */
    fun getButtonBackground(context: Context): StateListDrawable {
        val primaryColor = getPrimaryColor(context)
        val pressedOverlay = ContextCompat.getColor(context, R.color.zenvitec_components_button_pressed_overlay)
        val pressedPrimaryColor = compositeOverlay(primaryColor, pressedOverlay)
        val radius = context.resources.getDimension(R.dimen.zenvitec_components_button_size_large_radii)

        val normal = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius
            setColor(primaryColor)
        }
        val pressed = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius
            setColor(pressedPrimaryColor)
        }

        return StateListDrawable().apply {
            // StateListDrawable picks the first matching state. The empty catch-all must stay
            // last, or the pressed color would never show.
            addState(intArrayOf(android.R.attr.state_pressed), pressed)
            addState(intArrayOf(), normal)
        }
    }

    /**
     * @return CTA text color adapted to the current theme.
     */
    fun getCtaTextColor(context: Context): Int = getLabelPointContent(context)

    /**
     * @return Background drawable for the CTA view adapted to the current theme, including pressed/selected states.
     */
    fun getCtaViewBackground(context: Context): StateListDrawable {
        val pointColor = getLabelPointBase(context)
        val pressedOverlay = ContextCompat.getColor(context, R.color.zenvitec_components_button_pressed_overlay)
        val pressedPointColor = compositeOverlay(pointColor, pressedOverlay)
        // GradientDrawable limits the radius to half the shorter side, so this large value gives
        // fully rounded ends for any normal view size.
        val radius = 1_000f

        val normal = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius
            setColor(pointColor)
        }
        val pressed = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius
            setColor(pressedPointColor)
        }

        return StateListDrawable().apply {
            // Selected and disabled states are drawn with the normal color. Pressed is listed
            // first, so a pressed and selected view shows the pressed color.
            addState(intArrayOf(android.R.attr.state_pressed), pressed)
            addState(intArrayOf(android.R.attr.state_selected), normal)
            addState(intArrayOf(-android.R.attr.state_enabled), normal)
            addState(intArrayOf(), normal)
        }
    }

    private fun compositeOverlay(originalColor: Int, overlay: Int): Int {
        // The overlay is drawn on top of the original color, so a translucent overlay darkens or
        // tints it rather than replacing it.
        return ColorUtils.compositeColors(overlay, originalColor)
    }

    // Converts "#RRGGBBAA" into the "#AARRGGBB" form expected by Color.parseColor
    private fun normalizeHex(hex: String): String {
        val value = hex.trim().removePrefix("#")
        if (value.length == 8) {
            val rgb = value.substring(0, 6)
            val alpha = value.substring(6, 8)
            return "#$alpha$rgb"
        }

        return hex
    }

    private fun parseHexColor(hex: String): Int {
        return Color.parseColor(normalizeHex(hex))
    }

    private fun toHexString(color: Int): String {
        // Masking to the low 24 bits drops alpha, so the log shows only RGB, e.g. 0x802563EB
        // prints "#2563EB".
        return String.format("#%06X", 0xFFFFFF and color)
    }

    private const val TAG = "BuzzBenefitColorTheme"
}
