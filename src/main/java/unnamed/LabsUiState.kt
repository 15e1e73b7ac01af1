package unnamed

/** What the AI Lab shows: its switches, both search models and indexes, diagnostics and benchmark. */
data class LabsUiState(
    val settings: SettingsData = SettingsData(),
    val semanticDownload: DownloadProgress = DownloadProgress(DownloadPhase.NOT_INSTALLED),
    val semanticState: IndexingProgress = IndexingProgress(),
    val imageDownload: DownloadProgress = DownloadProgress(DownloadPhase.NOT_INSTALLED),
    val imageState: IndexingProgress = IndexingProgress(),
    val activeTransfers: Int = 0,
    val diagnostics: StorageDiagnostics? = null,
    val busy: Boolean = false,
    val benchmarkResults: List<TimingEntry> = emptyList(),
)
