package unnamed

/** State of one Manage on PC transfer row. */
enum class TransferState2 { RUNNING, COMPLETED, FAILED }
