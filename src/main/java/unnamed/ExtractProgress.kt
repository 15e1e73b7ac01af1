package unnamed

/** Progress of an extraction in the extract sheet: entries done of all, and the current one. */
data class ExtractProgress(val completedEntries: Int, val totalEntries: Int, val currentEntry: String)
