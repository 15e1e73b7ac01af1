package unnamed

/** The result line a tool screen shows after a run. */
data class UiStatus(val message: String, val isSuccess: Boolean)
