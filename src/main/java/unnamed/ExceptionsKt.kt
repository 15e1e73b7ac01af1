package unnamed

/**
 * Returns a copy of this exception made by [reflectCopyException] with [cause], keeping this
 * exception's stack trace. Returns this exception itself when [cause] is null or already its
 * cause, or when no copy could be made.
 */
internal fun Throwable.attachCause(cause: Throwable?): Throwable {
    if (cause == null || this.cause == cause) return this
    val reportAsCause = reflectCopyException(this, cause) ?: return this
    // The copy reports this exception's stack trace rather than its own.
    reportAsCause.stackTrace = stackTrace
    return reportAsCause
}
