/*
 * Wraps LabsViewModel.refreshDiagnostics as a no-argument callback; the stored receiver must be a
 * LabsViewModel.
 */
package unnamed

class DiagnosticsRefresher(
    private val receiver: Any
) : Function0<Unit> {
    fun refreshDiagnostics() {
        (receiver as LabsViewModel).refreshDiagnostics()
    }

    override fun invoke() {
        refreshDiagnostics()
    }
}
