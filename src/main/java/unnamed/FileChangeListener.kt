package unnamed

/**
 * Told when files are moved, renamed or deleted, so stores keyed by path (tags and the like) can
 * follow them.
 */
interface FileChangeListener {
    fun onMoved(oldPath: String, newPath: String)

    fun onDeleted(paths: Collection<String>)
}
