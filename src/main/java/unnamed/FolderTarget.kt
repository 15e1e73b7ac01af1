package unnamed

/** Which field of the rule editor the folder picker writes to. */
enum class FolderTarget {
    SOURCE,
    DESTINATION,
}
