package unnamed

/**
 * What the spreadsheet viewer edits: the sheets, and either the [workbook] they came from (xlsx)
 * or the CSV [format] to write them back in.
 */
class LoadedSheets(
    val sheets: List<TableModel>,
    val workbook: Workbook?,
    val format: CsvFormat?,
    val isTruncated: Boolean,
)
