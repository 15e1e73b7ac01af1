package unnamed

/**
 * No-argument callback for rebuildImageIndex; receiver must be a LabsViewModel.
 */
class ImageIndexRebuilder(
    receiver: Any
) : FunctionReferenceAdapter(0, receiver, LabsViewModel::class.java, "rebuildImageIndex", "rebuildImageIndex()V", 0),
    Function0<Unit> {
    fun rebuildImageIndex2() {
        (receiver as LabsViewModel).rebuildImageIndex()
    }

    override fun invoke() {
        rebuildImageIndex2()
    }
}
