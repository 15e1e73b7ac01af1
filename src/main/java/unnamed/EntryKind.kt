package unnamed

/** Where a FileEntry comes from: the file system, or a Storage Access Framework document. */
enum class EntryKind { FILE, SAF }
