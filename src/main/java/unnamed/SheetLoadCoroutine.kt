package unnamed

/**
 * Any exception, including a failed size check or parse error, comes back as a failed Result
 * instead of being thrown.
 */
fun sheetLoadCoroutine(
    isCsv: Boolean,
    file: java.io.File,
    entry: FileEntry,
): Result<LoadedSheets> = runCatching {
    if (isCsv) {
        // 50 MiB
        require(file.length() <= 52_428_800L) { "too big" }
        val parsed = CsvCodec.parse(FileUtils.readBytes(file), file.name)
        val grid = parsed.rows.map { r -> r.map { Cell(it) } }
        // Rows can differ in length, so the width is the longest row. With no rows it falls back
        // to 1, and coerceAtLeast also covers all-empty rows.
        val cols = parsed.rows.maxOfOrNull { it.size } ?: 1
        LoadedSheets(
            sheets = listOf(
                SheetState(
                    name = entry.name,
                    rows = grid,
                    heights = MutableList(grid.size) { null },
                    columns = cols.coerceAtLeast(1),
                ),
            ),
            workbook = null,
            format = parsed.format,
            hasHeader = parsed.hasHeader,
        )
    } else {
        val wb = Workbook.open(file)
        LoadedSheets(sheets = wb.sheets, workbook = wb, format = null, hasHeader = false)
    }
}
