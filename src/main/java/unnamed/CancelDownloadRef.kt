/*
 * Invoking casts the stored receiver to PortraitSegmentationModelManager and cancels its download;
 * other receiver types throw ClassCastException.
 */
package unnamed

import kotlin.jvm.functions.Function0

// Bound function reference to PortraitSegmentationModelManager.cancelDownload.
class CancelDownloadRef(private val receiver: Any) : Function0<kotlin.Unit> {
    fun callCancelDownload() {
        (receiver as PortraitSegmentationModelManager).cancelDownload()
    }

    override fun invoke() {
        callCancelDownload()
    }
}
