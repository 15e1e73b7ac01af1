package unnamed

/** State of one Manage on PC transfer row. */
enum class PcTransferState { RUNNING, COMPLETED, FAILED }
