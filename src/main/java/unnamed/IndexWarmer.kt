package unnamed

/**
 * No-argument callback for warmIndexes; receiver must be a LabsViewModel.
 */
class IndexWarmer(
    receiver: Any
) : FunctionReferenceAdapter(0, receiver, LabsViewModel::class.java, "warmIndexes", "warmIndexes()V", 0),
    Function0<Unit> {
    fun warmIndexes2() {
        (receiver as LabsViewModel).warmIndexes()
    }

    override fun invoke() {
        warmIndexes2()
    }
}
