/*
 * Robolectric tests of the Cursor extension reads by column name, run against an in-memory
 * MatrixCursor. They cover the typed getters, the OrNull variants that give null for a stored
 * null, toList and firstOrNull over the rows, and the exception for an unknown column.
 */
package com.zenvitec.storage

import android.database.MatrixCursor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CursorExtensionsTest {
    /**
     * Row one fills every column, and big is above Int's maximum of 2,147,483,647, so getLong must
     * keep all 64 bits; row two is all null.
     */
    private fun rows() = MatrixCursor(arrayOf("id", "big", "name", "score", "ratio")).apply {
        addRow(arrayOf<Any?>(1, 10_000_000_000L, "one", 1.5f, 0.25))
        addRow(arrayOf<Any?>(null, null, null, null, null))
    }

    @Test
    fun typedAndNullableReadsByColumnName() {
        val cursor = rows()
        cursor.moveToFirst()
        assertEquals(1, cursor.getInt("id"))
        assertEquals(10_000_000_000L, cursor.getLong("big"))
        assertEquals("one", cursor.getString("name"))
        assertEquals(1.5f, cursor.getFloat("score"), 0f)
        assertEquals(0.25, cursor.getDouble("ratio"), 0.0)
        // The integer 1 in id reads as true.
        assertEquals(true, cursor.getBooleanOrNull("id"))
        assertEquals(1, cursor.getIntOrNull("id"))
        assertEquals("one", cursor.getStringOrNull("name"))
        cursor.moveToNext()
        assertNull(cursor.getIntOrNull("id"))
        assertNull(cursor.getLongOrNull("big"))
        assertNull(cursor.getStringOrNull("name"))
        assertNull(cursor.getDoubleOrNull("ratio"))
        assertNull(cursor.getBooleanOrNull("id"))
    }

    @Test
    fun toListReadsEveryRowFromTheStartAndFirstOrNullOnEmpty() {
        val cursor = rows()
        // The cursor is left on the last row, yet toList returns both rows in order, so it reads
        // from the first row whatever the position.
        cursor.moveToLast()
        assertEquals(listOf("one", null), cursor.toList { it.getStringOrNull("name") })
        assertEquals(1, cursor.firstOrNull { it.getInt("id") })
        val empty = MatrixCursor(arrayOf("id"))
        assertEquals(emptyList<Int>(), empty.toList { it.getInt("id") })
        assertNull(empty.firstOrNull { it.getInt("id") })
    }

    @Test(expected = IllegalArgumentException::class)
    fun missingColumnThrows() {
        val cursor = rows()
        cursor.moveToFirst()
        // Even the OrNull getter throws IllegalArgumentException for a column the cursor lacks.
        cursor.getIntOrNull("missing")
    }
}
