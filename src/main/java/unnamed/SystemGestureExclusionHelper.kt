/*
 * Excludes the whole view from system gestures by replacing its exclusion list with one full-size
 * rectangle.
 */
package unnamed

import android.graphics.Rect
import android.view.View

open class SystemGestureExclusionHelper : ype() {
    override fun c(composeView: View, width: Int, height: Int) {
        composeView.systemGestureExclusionRects = mutableListOf(Rect(0, 0, width, height))
    }
}
