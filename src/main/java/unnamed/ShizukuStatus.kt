package unnamed

/** Where the Shizuku bridge stands, from switched off to connected. */
enum class ShizukuStatus {
    OFF,
    NOT_INSTALLED,
    NOT_RUNNING,
    NEEDS_PERMISSION,
    DENIED,
    CONNECTING,
    CONNECTED,
    FAILED,
}
