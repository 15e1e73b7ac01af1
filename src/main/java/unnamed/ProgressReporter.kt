package unnamed

import com.elmedor.fylofilemanager.data.vault.VaultRepository
import kotlin.jvm.internal.Ref.IntRef

/**
 * Progress callback of a vault copy: publishes a [TransferProgress] on the repository whenever the
 * whole percentage of [total] changes ([lastPublishedPercent] holds the last one published).
 */
class ProgressReporter(
    private val total: Long,
    private val lastPublishedPercent: IntRef,
    private val repository: VaultRepository,
    private val action: String,
    private val name: String,
    private val position: Int,
    private val count: Int,
) : (Long) -> Unit {
    override fun invoke(writtenBytes: Long) {
        val percent = if (total > 0L) (writtenBytes * 100 / total).toInt() else 0
        if (percent != lastPublishedPercent.element) {
            lastPublishedPercent.element = percent
            repository.progressState.value = TransferProgress(action, name, writtenBytes, total, position, count)
        }
    }
}
