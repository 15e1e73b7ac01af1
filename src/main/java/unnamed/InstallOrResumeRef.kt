/*
 * Invoking casts the stored receiver to PortraitSegmentationModelManager and installs or resumes;
 * other receiver types throw ClassCastException.
 */
package unnamed

import kotlin.jvm.functions.Function0

// Bound function reference to PortraitSegmentationModelManager.installOrResume.
class InstallOrResumeRef(private val receiver: Any) : Function0<kotlin.Unit> {
    fun callInstallOrResume() {
        (receiver as PortraitSegmentationModelManager).installOrResume()
    }

    override fun invoke() {
        callInstallOrResume()
    }
}
