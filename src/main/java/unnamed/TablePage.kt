package unnamed

/** One page of rows read by [SqliteInspector.readPage], starting at [offset] of [totalRows]. */
data class TablePage(
    val columns: List<String>,
    val rows: List<List<String>>,
    val offset: Int,
    val totalRows: Long,
)
