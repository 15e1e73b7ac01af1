package unnamed

/**
 * Holds the overall confidence level together with the list of findings.
 */
data class RootReport(
    val confidence: RiskLevel,
    val findings: List<RootFinding>,
) {
    /** How sure the scan is that the device is rooted, from the summed weights of the findings. */
    enum class RiskLevel { NONE, POSSIBLE, LIKELY, CONFIRMED }
}
