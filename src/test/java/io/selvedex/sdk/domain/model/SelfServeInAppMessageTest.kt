/*
 * Checks that extAttr parses JSON object text into an object, and that null, empty text, truncated
 * text or a JSON array each give an empty object rather than null.
 */
package io.selvedex.sdk.domain.model

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SelfServeInAppMessageTest {

    @Test
    fun extAttrParsesValidTextAndGivesAnEmptyObjectOtherwise() {
        val valid = SelfServeInAppMessage("c1", """{"deeplink":"dravolio://poll","rank":2}""").extAttr!!
        assertEquals("dravolio://poll", valid.getString("deeplink"))
        assertEquals(2, valid.getInt("rank"))

        for (text in listOf(null, "", "{\"deeplink\":", "[1,2]")) {
            assertEquals(0, SelfServeInAppMessage("c1", text).extAttr!!.length())
        }
    }
}
