package unnamed

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Read-only browsing of SQLite database files: listing tables and reading rows page by page. */
class SqliteInspector {

    companion object {
        /** A name that's worth offering for inspection. Not a promise the file is actually a database. */
        fun isSqliteFileName(name: String): Boolean {
            // Locale.ROOT keeps the suffix check independent of the device locale.
            val lower = name.lowercase(Locale.ROOT)
            return lower.endsWith(".db") || lower.endsWith(".sqlite") ||
                lower.endsWith(".sqlite3") || lower.endsWith(".db3")
        }
    }

    /**
     * Opens [path] read-only and hands it to [block]. The handle is closed as soon as [block]
     * returns.
     *
     * Failures come back as a failed [Result] holding an [IllegalStateException]; cancellation is
     * rethrown.
     */
    private fun <T> openDatabase(path: String, block: (SQLiteDatabase) -> T): Result<T> =
        try {
            val file = File(path)
            // require throws IllegalArgumentException; the catch below rewraps it, keeping this
            // message.
            require(file.exists() && file.isFile) { "This database file no longer exists." }
            require(file.canRead()) { "This database file can't be read." }

            // Opening read-only keeps inspection from modifying the file.
            SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
                .use { database -> Result.success(block(database)) }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not turned into a failed Result.
            throw e
        } catch (e: Throwable) {
            // `use` has already closed the handle by the time this runs.
            Result.failure(
                IllegalStateException(
                    e.message ?: "This doesn't look like a readable SQLite database.",
                    e,
                ),
            )
        }

    /** Tables and views, with their row counts. */
    suspend fun listTables(path: String): Result<List<TableInfo>> =
        withContext(Dispatchers.IO) {
            openDatabase(path) { database ->
                val tables = mutableListOf<TableInfo>()
                // sqlite_% covers the internal sqlite_master,
                // sqlite_sequence and sqlite_stat* tables.
                database.rawQuery(
                    "SELECT name, type FROM sqlite_master " +
                        "WHERE type IN ('table','view') AND name NOT LIKE 'sqlite\\_%' ESCAPE '\\' " +
                        "ORDER BY name",
                    null,
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        val name = cursor.getString(0)
                        // Any type other than "view" is treated as a table.
                        val isView = cursor.getString(1) == "view"
                        // Counts run on the same open handle, one COUNT query per table; a failed
                        // count shows as 0.
                        tables += TableInfo(name, countRows(database, name), isView)
                    }
                }
                tables
            }
        }

    /** One page of a table, read with LIMIT/OFFSET. */
    suspend fun readPage(
        path: String,
        table: String,
        offset: Int,
        limit: Int = 50,
    ): Result<TablePage> =
        withContext(Dispatchers.IO) {
            openDatabase(path) { database ->
                val total = countRows(database, table)

                // Identifiers can't be bound as parameters, so the table name is quoted instead.
                val sql = "SELECT * FROM ${quoteIdentifier(table)} LIMIT ? OFFSET ?"
                // rawQuery binds only strings, so limit and offset are passed as decimal text.
                database.rawQuery(sql, arrayOf(limit.toString(), offset.toString())).use { cursor ->
                    val columns = cursor.columnNames.toList()
                    val rows = mutableListOf<List<String>>()
                    while (cursor.moveToNext()) {
                        // Every row holds one value per column in cursor order, so rows line up
                        // with columns.
                        rows += columns.indices.map { index -> readCell(cursor, index) }
                    }
                    TablePage(columns, rows, offset, total)
                }
            }
        }

    /** Turns one cell into displayable text. Blobs are shown by their size only. */
    private fun readCell(cursor: Cursor, index: Int): String =
        when (cursor.getType(index)) {
            Cursor.FIELD_TYPE_NULL -> "NULL"
            Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index).toString()
            Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index).toString()
            // The whole blob is read just to report its size.
            Cursor.FIELD_TYPE_BLOB -> "BLOB (${cursor.getBlob(index).size} bytes)"
            else -> {
                // A null string becomes empty text; a 250-character value shows its first 200
                // characters plus the ellipsis.
                val value = cursor.getString(index) ?: ""
                // Long text is cut to 200 characters.
                if (value.length > 200) value.take(200) + "\u2026" else value
            }
        }

    /**
     * Any query failure, such as a missing table, yields 0 instead of failing the caller.
     */
    private fun countRows(database: SQLiteDatabase, table: String): Long =
        runCatching {
            database.rawQuery("SELECT COUNT(*) FROM ${quoteIdentifier(table)}", null).use { cursor ->
                if (cursor.moveToFirst()) cursor.getLong(0) else 0L
            }
        }.getOrDefault(0L)

    /**
     * Wraps the name in double quotes and doubles inner quotes, so a"b becomes "a""b".
     */
    private fun quoteIdentifier(name: String): String = "\"${name.replace("\"", "\"\"")}\""
}
