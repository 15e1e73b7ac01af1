package unnamed

/** Which way a Manage on PC transfer goes. */
enum class TransferDirection { FROM_PC, TO_PC }
