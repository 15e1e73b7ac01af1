package unnamed

/** Lets a screen stop an export cooperatively: the exporter checks it between chunks. */
class CancellationToken {
    @Volatile
    var isCancelled: Boolean = false
        private set

    fun cancel() {
        isCancelled = true
    }

    fun throwIfCancelled() {
        if (isCancelled) throw OperationCancelledException()
    }
}
