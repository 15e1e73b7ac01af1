package unnamed

/**
 * Result of a read that failed with [readException], tagged with the data [version].
 */
class ReadFailedResult<T>(
    val readException: Throwable,
    version: Int
) : VersionedState<T>(version)
