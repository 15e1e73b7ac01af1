package unnamed

/** A listed file or folder: FileEntry, under the name the player, dual pane and search code use. */
typealias FileItem = FileEntry
