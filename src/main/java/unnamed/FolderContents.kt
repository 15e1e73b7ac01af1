package unnamed

/** The analyzer's view of one folder: its [analysis] (totals per category, largest files). */
data class FolderContents(val path: String, val analysis: StorageAnalysis) {
    /** The listed files, which the analyzer can select and delete: the folder's largest files. */
    val entries: List<FileEntry> get() = analysis.largestFiles
}
