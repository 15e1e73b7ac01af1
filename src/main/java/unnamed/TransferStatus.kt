package unnamed

/** Where a queued file operation ([Transfer]) stands. */
enum class TransferStatus {
    QUEUED,
    RUNNING,
    PAUSED,
    COMPLETED,
    FAILED,
    CANCELLED,
}
