/*
 * Stores a last-modified time for each file in a SQLite table, keyed by the file's absolute path.
 * getLastModified returns the stored value, or 0 when no row exists. putLastModified inserts with
 * replace-on-conflict, so writing the same path again overwrites the old value whenever a
 * constraint on the table conflicts.
 */
package unnamed

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.io.File

class FileTimestampStore(private val db: SQLiteDatabase) {

    fun getLastModified(file: File): Long {
        val cursor: Cursor = db.query(
            DatabaseSchema.TimestampTable.timestampsTable, arrayOf(DatabaseSchema.TimestampTable.timeColumn),
            DatabaseSchema.TimestampTable.fileColumn + "=?", arrayOf(file.absolutePath), null,
            null, null, null
        )

        // No matching row: the cursor is still closed, and 0 stands for a time that was never
        // recorded.
        if (!cursor.moveToNext()) {
            cursor.close()
            return 0
        }

        val lastModified = cursor.getLong(cursor.getColumnIndex(DatabaseSchema.TimestampTable.timeColumn))
        cursor.close()
        return lastModified
    }

    fun putLastModified(file: File, lastModified: Long) {
        val values = ContentValues(2)
        values.put(DatabaseSchema.TimestampTable.fileColumn, file.absolutePath)
        values.put(DatabaseSchema.TimestampTable.timeColumn, lastModified)

        // CONFLICT_REPLACE deletes any row that clashes with a constraint before inserting, so a
        // repeated put acts as an update.
        db.insertWithOnConflict(DatabaseSchema.TimestampTable.timestampsTable, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }
}
