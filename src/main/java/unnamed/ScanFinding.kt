package unnamed

/** One signal the local scanner found in a file. */
data class ScanFinding(
    val risk: RiskLevel,
    val title: String,
    val description: String,
)
