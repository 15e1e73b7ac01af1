package unnamed

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound function reference to PortraitSegmentationModelManager.pause.
class PauseRef(receiver: Any) : FunctionReferenceImpl(
    /* arity = */ 0,
    /* receiver = */ receiver,
    /* owner = */ PortraitSegmentationModelManager::class.java,
    /* name = */ "pause",
    /* signature = */ "pause()V",
    /* flags = */ 0,
), Function0<kotlin.Unit> {
    fun callPause() {
        (receiver as PortraitSegmentationModelManager).pause()
    }

    /**
     * Invoked as a Function0; a receiver that is not a PortraitSegmentationModelManager fails the
     * cast with ClassCastException.
     */
    override fun invoke() {
        callPause()
    }
}
