package unnamed

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound function reference to PortraitSegmentationModelManager.cancelDownload.
class CancelDownloadRef(receiver: Any) : FunctionReferenceImpl(
    /* arity = */ 0,
    /* receiver = */ receiver,
    /* owner = */ PortraitSegmentationModelManager::class.java,
    /* name = */ "cancelDownload",
    /* signature = */ "cancelDownload()V",
    /* flags = */ 0,
), Function0<kotlin.Unit> {
    /**
     * The receiver is stored as Any, so this cast throws ClassCastException for anything but a
     * PortraitSegmentationModelManager.
     */
    fun callCancelDownload() {
        (receiver as PortraitSegmentationModelManager).cancelDownload()
    }

    override fun invoke() {
        callCancelDownload()
    }
}
