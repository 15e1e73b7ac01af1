package unnamed

/**
 * Holds the overall confidence level together with the list of findings.
 */
data class RootReport(
    val confidence: RiskLevel,
    val findings: List<RootFinding>,
)
