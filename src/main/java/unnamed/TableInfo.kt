package unnamed

/** A table or view of a database opened by [SqliteInspector], with its row count. */
data class TableInfo(val name: String, val rowCount: Long, val isView: Boolean)
