package unnamed

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.WindowManager

class WindowBoundsProvider2 : SystemGestureExclusionHelper() {
    /**
     * Uses the WindowMetrics API to read the bounds of the current window.
     */
    override fun computeWindowBounds(composeView: View, outRect: Rect) {
        // Get the WindowMetrics to retrieve the window bounds.
        val windowManager = composeView.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // WindowManager.getCurrentWindowMetrics exists only on API level 30 and above. Bounds are
        // copied into the caller's outRect rather than a new Rect.
        windowManager.currentWindowMetrics.bounds.let { windowBounds ->
            outRect.set(windowBounds)
        }
    }
}
