/*
 * Closed set of scan results: completed with a report, consent required, or skipped with a reason.
 */
package unnamed

sealed interface ScanOutcome {
    data class Completed(
        val report: ScanReport,
        val recordedForScanOnce: Boolean,
    ) : ScanOutcome
    data object ConsentRequired : ScanOutcome
    data class Skipped(
        val displayName: String,
        val reason: String,
        val lastCompletedMillis: Long,
    ) : ScanOutcome
}
