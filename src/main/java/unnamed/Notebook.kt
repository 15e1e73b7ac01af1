package unnamed

/** A notebook read by [NotebookReader]; [truncated] when cells or text were left out by the caps. */
data class Notebook(
    val displayName: String?,
    val languageName: String?,
    val cells: List<NotebookCell>,
    val truncated: Boolean,
)
