/*
 * Checks BuzzBenefitColorTheme, an object whose colours are set from a JSON string with light and
 * dark blocks and read according to the theme mode. Because it is a single object, colours and
 * mode set in one test carry over to the next, so each test sets its colours first. Colours are
 * compared as ARGB Ints.
 */
package com.zenvitec.buzzlib.buzzresource

import android.R.attr.state_pressed
import android.graphics.drawable.GradientDrawable
import androidx.core.graphics.ColorUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BuzzBenefitColorThemeTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val theme = BuzzBenefitColorTheme

    /** The three colours the getters give, in the current mode. */
    private fun colors() = listOf(
        theme.getPrimaryColor(context), theme.getLabelPointBase(context), theme.getLabelPointContent(context)
    )

    /**
     * Sets the mode, then reads primary, label base and label content, in that order.
     */
    private fun inMode(mode: BuzzBenefitThemeMode) = theme.setThemeMode(mode).let { colors() }

    @Test
    fun lightAndDarkColorsFollowTheThemeMode() {
        theme.setThemeColors(
            """{"light":{"primary":"#112233","labelPointBase":"#445566","labelPointContent":"#778899"},
               "dark":{"primary":"#AABBCC","labelPointBase":"#DDEEFF","labelPointContent":"#102030"}}"""
        )
        // A #RRGGBB value gets full alpha, so #112233 reads as 0xFF112233.
        val light = listOf(0xFF112233, 0xFF445566, 0xFF778899).map { it.toInt() }
        val dark = listOf(0xFFAABBCC, 0xFFDDEEFF, 0xFF102030).map { it.toInt() }
        assertEquals(light, inMode(BuzzBenefitThemeMode.LIGHT))
        // In light mode, the CTA text colour equals labelPointContent.
        assertEquals(light[2], theme.getCtaTextColor(context))
        assertEquals(dark, inMode(BuzzBenefitThemeMode.DARK))

        // SYSTEM follows the configuration's night qualifier: +night gives the dark set and
        // +notnight gives the light set.
        RuntimeEnvironment.setQualifiers("+night")
        assertEquals(dark, inMode(BuzzBenefitThemeMode.SYSTEM))
        assertFalse(theme.isLightMode(context))
        RuntimeEnvironment.setQualifiers("+notnight")
        assertEquals(light, inMode(BuzzBenefitThemeMode.SYSTEM))
        assertTrue(theme.isLightMode(context))
    }

    @Test
    fun missingValuesTakeTheirFallbacksAndDarkCopiesLight() {
        // #RRGGBBAA: the alpha comes last in the theme's hex form.
        theme.setThemeColors("""{"light":{"primary":"#11223380","labelPointContent":" "},"dark":{"labelPointBase":"#445566"}}""")
        // #11223380 is RRGGBB followed by alpha 0x80, so its Int is 0x80112233. A missing
        // labelPointBase takes primary, and a blank labelPointContent takes 0xFFF9F8FB.
        val primary = 0x80112233.toInt()
        val content = 0xFFF9F8FB.toInt()
        assertEquals(listOf(primary, primary, content), inMode(BuzzBenefitThemeMode.LIGHT))
        assertEquals(content, theme.getCtaTextColor(context))
        // The dark block gives only labelPointBase. Its primary and content fall back to the light
        // values.
        assertEquals(listOf(primary, 0xFF445566.toInt(), content), inMode(BuzzBenefitThemeMode.DARK))
    }

    @Test
    fun badHexOrMissingDarkKeepsTheColorsThatWereSet() {
        theme.setThemeColors("""{"light":{"primary":"#112233"},"dark":{"primary":"#445566"}}""")
        val before = inMode(BuzzBenefitThemeMode.LIGHT) + inMode(BuzzBenefitThemeMode.DARK)

        // None of these three inputs may change anything: a five-digit hex in dark, JSON with no
        // dark block, and text that is not JSON. Even the valid light primary in the first two
        // must not be applied.
        theme.setThemeColors("""{"light":{"primary":"#778899"},"dark":{"primary":"#12345"}}""")
        theme.setThemeColors("""{"light":{"primary":"#778899"}}""")
        theme.setThemeColors("not json")
        assertEquals(before, inMode(BuzzBenefitThemeMode.LIGHT) + inMode(BuzzBenefitThemeMode.DARK))
    }

    @Test
    fun buttonBackgroundDarkensThePrimaryColorWhenPressed() {
        theme.setThemeColors("""{"light":{"primary":"#2080F0"},"dark":{}}""")
        theme.setThemeMode(BuzzBenefitThemeMode.LIGHT)
        val primary = 0xFF2080F0.toInt()
        val background = theme.getButtonBackground(context)

        val normal = background.current as GradientDrawable
        assertEquals(primary, normal.color!!.defaultColor)
        // The corner radius is 12 dp, converted with the display density.
        assertEquals(12 * context.resources.displayMetrics.density, normal.cornerRadius, 0.01f)

        background.state = intArrayOf(state_pressed)
        val pressed = (background.current as GradientDrawable).color!!.defaultColor
        // The pressed colour is 0x1F000000 composited over the primary, so it must differ from the
        // primary.
        assertEquals(ColorUtils.compositeColors(0x1F000000, primary), pressed)
        assertTrue(pressed != primary)
    }
}
