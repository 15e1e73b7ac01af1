package unnamed

/** Where a file opens: one of the app's own viewers, or the system's app chooser. */
sealed class ViewerTarget {
    data class BuiltIn(val kind: ViewerKind) : ViewerTarget()

    data object System : ViewerTarget()
}
