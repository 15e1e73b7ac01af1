package unnamed

/** One benchmark step of the AI Lab: what was timed, how long it took and what it found. */
data class TimingEntry(val label: String, val millis: Double, val detail: String)
