/*
 * Decides whether to run a local risk scan on a file URI and records the scans that completed. It
 * reads settings from the repository state and returns ConsentRequired when scanning is disabled.
 * Otherwise it identifies the file under a fingerprint tied to the signature version, and may skip
 * the file under the rescan policy if a completion time exists for its digest. If not skipped, it
 * runs LocalRiskScanner and identifies the file again. A completion is stored only when both
 * digests match and findings are non-null.
 */
package unnamed

import android.content.Context
import android.net.Uri
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first

internal class LocalScanCoordinator(
    context: Context,
    private val repository: LocalScannerRepository,
    modelProvider: ModelProvider? = null,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) {
    private val appContext = context.applicationContext

    suspend fun scan(
        uri: Uri,
        force: Boolean,
    ): ScanOutcome {
        val state = repository.state.first()
        val decision = state.settings
        if (!decision.enabled) return ScanOutcome.ConsentRequired

        val signatures = repository.signatureProvider()
        // Ties stored results to the active rule version.
        val fingerprint = "structural-v2:${signatures.version}:none"
        val preflight = repository.identify(uri, fingerprint)
        val digest = preflight.digest
        val completedAt = digest?.let { repository.completedAt(it) }
        // When force is set, the skip check is bypassed and a scan always runs.
        if (!force && completedAt != null) {
            val skipReason = when (decision.rescanPolicy) {
                RescanPolicy.EVERY_SELECTION -> null
                RescanPolicy.CHANGED_ONLY -> "This unchanged file version was already scanned with the active rules."
                RescanPolicy.DAILY_WHILE_OPEN -> {
                    // For example, a scan completed 23 hours ago is skipped, while one completed
                    // 25 hours ago exceeds 86,400,000 ms and triggers a rescan.
                    if (nowMillis() - completedAt < DAILY_RESCAN_MS) {
                        "This file version was scanned within the last 24 hours. Daily checks run only while this screen is open."
                    } else {
                        null
                    }
                }
            }
            if (skipReason != null) {
                return ScanOutcome.Skipped(preflight.displayName, skipReason, completedAt)
            }
        }

        val raw = LocalRiskScanner.scan(
            context = appContext,
            uri = uri,
            signatures = signatures,
            modelProvider = null,
        )
        // Stops here if the coroutine was cancelled during the scan, so no completion is recorded.
        coroutineContext.ensureActive()

        val postflight = repository.identify(uri, fingerprint)
        // Matching digests from before and after the scan show the file did not change while it
        // was being read.
        val stableFile = preflight.isStable &&
            preflight.digest == postflight.digest
        val stored = stableFile && raw.findings != null
        if (stored) {
            repository.recordCompleted(checkNotNull(preflight.digest), nowMillis())
        }
        return ScanOutcome.Completed(raw, stored)
    }

    companion object {
        private const val DAILY_RESCAN_MS = 24L * 60L * 60L * 1000L
    }
}
