package unnamed

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound function reference to PortraitSegmentationModelManager.installOrResume.
class InstallOrResumeRef(receiver: Any) : FunctionReferenceImpl(
    /* arity = */ 0,
    /* receiver = */ receiver,
    /* owner = */ PortraitSegmentationModelManager::class.java,
    /* name = */ "installOrResume",
    /* signature = */ "installOrResume()V",
    /* flags = */ 0,
), Function0<kotlin.Unit> {
    fun callInstallOrResume() {
        (receiver as PortraitSegmentationModelManager).installOrResume()
    }

    /**
     * Function0 entry point; the receiver must be a PortraitSegmentationModelManager, or the cast
     * in callInstallOrResume throws ClassCastException.
     */
    override fun invoke() {
        callInstallOrResume()
    }
}
