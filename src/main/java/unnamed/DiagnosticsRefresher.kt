package unnamed

/**
 * No-argument callback for refreshDiagnostics; receiver must be a LabsViewModel.
 */
class DiagnosticsRefresher(
    receiver: Any
) : FunctionReferenceAdapter(0, receiver, LabsViewModel::class.java, "refreshDiagnostics", "refreshDiagnostics()V", 0),
    Function0<Unit> {
    fun refreshDiagnostics2() {
        (receiver as LabsViewModel).refreshDiagnostics()
    }

    override fun invoke() {
        refreshDiagnostics2()
    }
}
