package unnamed

/** A bookmark with the entry it points at, or null when the path no longer resolves. */
data class BookmarkItem(val bookmark: PinnedItem, val entry: FileEntry?)
