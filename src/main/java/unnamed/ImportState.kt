/*
 * Models an import flow as states: empty, loading, browsing a folder (with nullable folder list),
 * review, saving with progress counts, and done with an outcome.
 */
package unnamed

sealed interface ImportState {
    data object Empty : ImportState
    data object Loading : ImportState
    data class Browsing(val path: String, val canGoUp: Boolean, val folders: List<FileEntry>?) : ImportState
    data object Review : ImportState
    data class Saving(val done: Int, val total: Int, val fraction: Float) : ImportState
    data class Done(val outcome: ImportResult) : ImportState
}
