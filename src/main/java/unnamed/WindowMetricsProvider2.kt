/*
 * Builds WindowMetricsSnapshot values from a Context. Activities go to createForActivity, which
 * takes bounds from WindowBoundsSource.current(). Input method services and the application
 * context instead use the default display's size anchored at the origin. Density always comes from
 * densityCompatHelper, and other contexts are passed to Check.fail.
 */
package unnamed

import androidx.window.layout.util.DensityCompatHelper

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Rect
import android.inputmethodservice.InputMethodService
import android.view.WindowManager

object WindowMetricsProvider2 : PlatformAdapterFactory {
    override fun createForContext(
        context: Context,
        densityCompatHelper: DensityCompatHelper,
    ): WindowMetricsSnapshot? {
        // The type checks below use the unwrapped context, while the display and density lookups
        // in the second branch use the context as passed.
        val unwrappedContext = UiContextHelper.unwrap(context)

        return when {
            unwrappedContext is Activity -> {
                createForActivity(unwrappedContext, densityCompatHelper)
            }

            unwrappedContext is InputMethodService ||
                unwrappedContext is Application -> {
                @Suppress("DEPRECATION")
                val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                    .defaultDisplay
                val point = DisplaySizeHelper.size(display)
                // A display of 1080 by 2400 pixels gives Rect(0, 0, 1080, 2400).
                val bounds = Rect(0, 0, point.x, point.y)

                WindowMetricsSnapshot(bounds, densityCompatHelper.getDensity(context))
            }

            else -> {
                Check.fail("Must provide a UiContext or Application Context")
                // Reached only if Check.fail returns normally.
                null
            }
        }
    }

    override fun createForActivity(
        activity: Activity,
        densityCompatHelper: DensityCompatHelper,
    ): WindowMetricsSnapshot =
        WindowMetricsSnapshot(
            WindowBoundsWrapper(WindowBoundsSource.current().getWindowBounds(activity)),
            densityCompatHelper.getDensity(activity),
        )
}
