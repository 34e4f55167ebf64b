package com.zenvitec.storage

import android.database.Cursor

/**
 * Reads a non-nullable Int from a Cursor by column name.
 *
 * @param columnName the name of the column to read
 * @return the Int value at the specified column
 * @throws IllegalArgumentException if the column does not exist
 */
fun Cursor.getInt(columnName: String): Int = getInt(getColumnIndexOrThrow(columnName))

/**
 * Reads a nullable Int from a Cursor by column name.
 *
 * @param columnName the name of the column to read
 * @return the Int value, or null if the value is null in the database
 * @throws IllegalArgumentException if the column does not exist
 */
fun Cursor.getIntOrNull(columnName: String): Int? {
    val columnIndex = getColumnIndexOrThrow(columnName)
    // getInt returns a primitive and cannot signal NULL, so isNull must be checked first to tell a
    // NULL cell from a stored 0.
    return if (isNull(columnIndex)) {
        null
    } else {
        getInt(columnIndex)
    }
}

/**
 * Reads a non-nullable Long from a Cursor by column name.
 *
 * @param columnName the name of the column to read
 * @return the Long value at the specified column
 * @throws IllegalArgumentException if the column does not exist
 */
fun Cursor.getLong(columnName: String): Long = getLong(getColumnIndexOrThrow(columnName))

/**
 * Reads a nullable Long from a Cursor by column name.
 *
 * @param columnName the name of the column to read
 * @return the Long value, or null if the value is null in the database
 * @throws IllegalArgumentException if the column does not exist
 */
fun Cursor.getLongOrNull(columnName: String): Long? {
    val columnIndex = getColumnIndexOrThrow(columnName)
    // Checked before getLong for the same reason as in getIntOrNull: a NULL cell would otherwise
    // read as a plain number.
    return if (isNull(columnIndex)) {
        null
    } else {
        getLong(columnIndex)
    }
}

/**
 * Reads a non-nullable String from a Cursor by column name.
 *
 * @param columnName the name of the column to read
 * @return the String value at the specified column
 * @throws IllegalArgumentException if the column does not exist
 */
fun Cursor.getString(columnName: String): String = getString(getColumnIndexOrThrow(columnName))

/**
 * Reads a nullable String from a Cursor by column name.
 *
 * @param columnName the name of the column to read
 * @return the String value, or null if the value is null in the database
 * @throws IllegalArgumentException if the column does not exist
 */
fun Cursor.getStringOrNull(columnName: String): String? {
    val columnIndex = getColumnIndexOrThrow(columnName)
    // Checking isNull first keeps NULL and the non-nullable getString apart: that overload is
    // declared String, so a null from the cursor would fail there instead of returning null.
    return if (isNull(columnIndex)) {
        null
    } else {
        getString(columnIndex)
    }
}

/**
 * Reads a non-nullable Double from a Cursor by column name.
 *
 * @param columnName the name of the column to read
 * @return the Double value at the specified column
 * @throws IllegalArgumentException if the column does not exist
 */
fun Cursor.getDouble(columnName: String): Double = getDouble(getColumnIndexOrThrow(columnName))

/**
 * Reads a nullable Double from a Cursor by column name.
 *
 * @param columnName the name of the column to read
 * @return the Double value, or null if the value is null in the database
 * @throws IllegalArgumentException if the column does not exist
 */
fun Cursor.getDoubleOrNull(columnName: String): Double? {
    val columnIndex = getColumnIndexOrThrow(columnName)
    // Checked before getDouble, which cannot signal NULL.
    return if (isNull(columnIndex)) {
        null
    } else {
        getDouble(columnIndex)
    }
}

/**
 * Reads a non-nullable Float from a Cursor by column name.
 *
 * @param columnName the name of the column to read
 * @return the Float value at the specified column
 * @throws IllegalArgumentException if the column does not exist
 */
fun Cursor.getFloat(columnName: String): Float = getFloat(getColumnIndexOrThrow(columnName))

/**
 * Reads a nullable Float from a Cursor by column name.
 *
 * @param columnName the name of the column to read
 * @return the Float value, or null if the value is null in the database
 * @throws IllegalArgumentException if the column does not exist
 */
fun Cursor.getFloatOrNull(columnName: String): Float? {
    val columnIndex = getColumnIndexOrThrow(columnName)
    // Checked before getFloat, which cannot signal NULL.
    return if (isNull(columnIndex)) {
        null
    } else {
        getFloat(columnIndex)
    }
}

/**
 * Reads a non-nullable Boolean from a Cursor by column name.
 * Reads an INTEGER column and converts it to Boolean (0=false, non-zero=true).
 *
 * @param columnName the name of the column to read
 * @return the Boolean value at the specified column
 * @throws IllegalArgumentException if the column does not exist
 */
fun Cursor.getBoolean(columnName: String): Boolean = getInt(getColumnIndexOrThrow(columnName)) != 0

/**
 * Reads a nullable Boolean from a Cursor by column name.
 * Reads an INTEGER column and converts it to Boolean (null=null, 0=false, non-zero=true).
 *
 * @param columnName the name of the column to read
 * @return the Boolean value, or null if the value is null in the database
 * @throws IllegalArgumentException if the column does not exist
 */
fun Cursor.getBooleanOrNull(columnName: String): Boolean? {
    val columnIndex = getColumnIndexOrThrow(columnName)
    return if (isNull(columnIndex)) {
        null
    } else {
        // Any non-zero integer, for example 2 or -1, reads as true; only 0 is false.
        getInt(columnIndex) != 0
    }
}

/**
 * Reads a non-nullable BLOB from a Cursor by column name.
 *
 * @param columnName the name of the column to read
 * @return the ByteArray value at the specified column
 * @throws IllegalArgumentException if the column does not exist
 */
fun Cursor.getBlob(columnName: String): ByteArray = getBlob(getColumnIndexOrThrow(columnName))

/**
 * Reads a nullable BLOB from a Cursor by column name.
 *
 * @param columnName the name of the column to read
 * @return the ByteArray value, or null if the value is null in the database
 * @throws IllegalArgumentException if the column does not exist
 */
fun Cursor.getBlobOrNull(columnName: String): ByteArray? {
    val columnIndex = getColumnIndexOrThrow(columnName)
    // Checked first, so a NULL cell returns null here rather than reaching getBlob.
    return if (isNull(columnIndex)) {
        null
    } else {
        getBlob(columnIndex)
    }
}

/**
 * Converts a Cursor to a List of items by applying a mapper function to each row.
 * The cursor is NOT closed after this operation.
 *
 * @param mapper a function that converts a Cursor row to an item of type T
 * @return a List of mapped items
 */
fun <T> Cursor.toList(mapper: (Cursor) -> T): List<T> {
    val result = ArrayList<T>()
    // moveToFirst rewinds from wherever the cursor is, so rows already read are read again; an
    // empty cursor yields an empty list.
    if (moveToFirst()) {
        do {
            // The mapper receives this cursor positioned on the current row; it must read the row
            // without moving the cursor, or moveToNext skips rows or ends the loop early.
            result.add(mapper(this))
        } while (moveToNext())
    }
    // The cursor is now past the last row; a caller reading it again must reposition it first.
    return result
}

/**
 * Returns the first element mapped from the Cursor, or null if the cursor is empty.
 * The cursor is NOT closed after this operation.
 *
 * @param mapper a function that converts a Cursor row to an item of type T
 * @return the first mapped item, or null if the cursor is empty
 */
fun <T> Cursor.firstOrNull(mapper: (Cursor) -> T): T? =
    if (moveToFirst()) {
        // Only the first row is mapped; the cursor is left on row 0.
        mapper(this)
    } else {
        // If T is nullable, a mapper returning null for row 0 gives the same result as an empty
        // cursor.
        null
    }

/**
 * Returns the number of rows in the Cursor.
 * This is a convenience function that calls [Cursor.getCount].
 *
 * @return the row count
 */
fun Cursor.size(): Int = count
