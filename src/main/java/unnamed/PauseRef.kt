/*
 * Invoking casts the stored receiver to PortraitSegmentationModelManager and pauses it; other
 * receiver types throw ClassCastException.
 */
package unnamed

import kotlin.jvm.functions.Function0

// Bound function reference to PortraitSegmentationModelManager.pause.
class PauseRef(private val receiver: Any) : Function0<kotlin.Unit> {
    fun callPause() {
        (receiver as PortraitSegmentationModelManager).pause()
    }

    override fun invoke() {
        callPause()
    }
}
