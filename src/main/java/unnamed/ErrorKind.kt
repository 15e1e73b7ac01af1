package unnamed

/** Why a notebook could not be opened. */
enum class ErrorKind { TOO_LARGE, NOT_A_NOTEBOOK, UNREADABLE }
