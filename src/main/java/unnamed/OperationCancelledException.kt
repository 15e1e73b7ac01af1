package unnamed

/** Thrown by [CancellationToken.throwIfCancelled] once the user cancelled the operation. */
class OperationCancelledException : Exception("The operation was cancelled.")
