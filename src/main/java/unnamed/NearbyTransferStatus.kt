package unnamed

/** Where a Wi-Fi Direct transfer session stands. */
enum class NearbyTransferStatus { IDLE, DISCOVERING, CONNECTING, CONNECTED, TRANSFERRING, DONE, ERROR }
