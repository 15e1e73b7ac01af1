/*
 * Saves loaded sheet data to outputFile and returns a failed Result for any exception.
 * Workbook-backed data is saved through the workbook. Otherwise the first sheet is written as CSV
 * in its loaded format. Both paths give a callback that snapshots the path, and both end by
 * scanning the written file.
 */
package unnamed

suspend fun saveSheetCoroutine(
    workbookData: LoadedSheets,
    sourceFile: java.io.File,
    outputFile: java.io.File,
    store: AppContainer,
    path: String,
): Result<Unit> = runCatching {
    val wb = workbookData.workbook
    if (wb != null) {
        wb.save(sourceFile, outputFile) { saveToStoreCoroutine(store, path) }
    } else {
        // A missing format throws here, and runCatching turns that into a failed Result.
        val format = requireNotNull(workbookData.format)
        // Only the first sheet is written, with null cells written as empty strings. An empty
        // sheet list makes first() throw.
        val rows = workbookData.sheets.first().rows.map { r -> r.map { it?.value ?: "" } }
        val bytes = CsvCodec.serialize(rows, format)
        writeCsvFile(sourceFile, outputFile, bytes) { saveToStoreRetryCoroutine(store, path) }
    }
    // This only runs if saving did not throw.
    store.trashManager.scanFile(outputFile.absolutePath)
}
