/*
 * Supplies an activity's current window bounds through WindowManager.currentWindowMetrics, which
 * Android offers from API level 30.
 */
package unnamed

import android.app.Activity
import android.graphics.Rect
import android.view.WindowManager

object WindowBoundsProvider : WindowBoundsSource {
    override fun getWindowBounds(activity: Activity): Rect {
        val windowManager = activity.getSystemService(WindowManager::class.java)
        return windowManager.currentWindowMetrics.bounds
    }
}
