package unnamed

/**
 * No-argument callback for clearDerivedCaches; receiver must be a LabsViewModel.
 */
class DerivedCacheClearer(
    receiver: Any
) : FunctionReferenceAdapter(0, receiver, LabsViewModel::class.java, "clearDerivedCaches", "clearDerivedCaches()V", 0),
    Function0<Unit> {
    fun clearDerivedCaches2() {
        (receiver as LabsViewModel).clearDerivedCaches()
    }

    override fun invoke() {
        clearDerivedCaches2()
    }
}
