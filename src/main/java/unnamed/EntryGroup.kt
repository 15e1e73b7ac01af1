package unnamed

/** A run of entries shown under one header; [label] is null when the list is not grouped. */
data class EntryGroup(val label: String?, val items: List<FileEntry>)
