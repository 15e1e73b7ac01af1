package unnamed

/** A file operation on [paths] that waits for the user to confirm it. */
data class PendingAction(val paths: List<String>)
