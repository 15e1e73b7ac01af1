package unnamed

/** A notebook that could not be read, with the [kind] of failure. */
class NotebookException(val kind: ErrorKind, cause: Throwable? = null) : Exception(kind.name, cause)
