package unnamed

/** Why the media server couldn't start. */
enum class ServerIssue { NEEDS_PRO, NO_WIFI, START_FAILED }
