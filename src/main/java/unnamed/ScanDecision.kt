package unnamed

/** The user's scanner settings: consent to scan picked files, and the rescan policy. */
data class ScanDecision(
    val enabled: Boolean = false,
    val rescanPolicy: RescanPolicy = RescanPolicy.CHANGED_ONLY,
)
