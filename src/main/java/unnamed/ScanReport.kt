package unnamed

/** The result of one local scan: its findings, the engines that ran, and what was read. */
data class ScanReport(
    val findings: List<ScanFinding>,
    val steps: List<ScanStep>,
    val fileSizeBytes: Long?,
    val scannedBytes: Long?,
    val sha256: String?,
    val disclaimer: String,
) {
    val highestRisk: RiskLevel get() = findings.maxByOrNull { it.risk.rank }?.risk ?: RiskLevel.INFO

    val findingCount: String get() = if (findings.size == 1) "1 finding" else "${findings.size} findings"

    val headline: String get() = when (highestRisk) {
        RiskLevel.HIGH -> "High-risk signals found"
        RiskLevel.MEDIUM -> "Medium-risk signals found"
        else -> "No medium- or high-severity indicators"
    }
}
