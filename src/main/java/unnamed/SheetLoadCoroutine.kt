/*
 * Loads a file into LoadedSheets and returns a failed Result for any exception. A CSV file is
 * checked for size and parsed into one sheet named after the entry, with each value wrapped in a
 * Cell. Any other file is read as a Workbook, and its sheets are used as they are.
 */
package unnamed

fun sheetLoadCoroutine(
    isCsv: Boolean,
    file: java.io.File,
    entry: FileEntry,
): Result<LoadedSheets> = runCatching {
    if (isCsv) {
        // 50 MiB
        require(file.length() <= 52_428_800L) { "too big" }
        // The whole file is read into memory, and the size check above limits how large that can
        // be.
        val parsed = CsvCodec.parse(file.readBytes(), file.name)
        val grid = parsed.rows.mapTo(ArrayList<MutableList<Cell?>>()) { r -> r.mapTo(ArrayList<Cell?>()) { Cell(it) } }
        // The column count is the length of the widest row, and ragged rows are kept as they are.
        // With no rows the count falls back to 1, and a single empty row gives 0, which
        // coerceAtLeast raises to 1.
        val cols = parsed.rows.maxOfOrNull { it.size } ?: 1
        LoadedSheets(
            sheets = listOf(
                TableModel(
                    name = entry.name,
                    partPath = null,
                    rows = grid,
                    rowOrigins = MutableList(grid.size) { null },
                    colCount = cols.coerceAtLeast(1),
                ),
            ),
            workbook = null,
            format = parsed.format,
            isTruncated = parsed.truncated,
        )
    } else {
        val wb = Workbook.read(file)
        // A workbook load has no CSV format and is never marked as truncated.
        LoadedSheets(sheets = wb.sheets, workbook = wb, format = null, isTruncated = false)
    }
}
