package unnamed

import androidx.window.layout.WindowMetrics
import androidx.window.layout.WindowMetricsCalculatorCompat
import androidx.window.layout.util.DensityCompatHelper

import android.app.Activity
import android.content.Context
import android.view.WindowManager

public object WindowMetricsCalculator : PlatformAdapterFactory {

  /**
   * Returns the current WindowMetrics in pixels based on the given `context`.
   */
  public override fun createForContext(context: Context, densityCompatHelper: DensityCompatHelper): WindowMetrics {
    val windowManager = if (context.isUiContext) {
      context.getSystemService(WindowManager::class.java)
    } else {
      // If the given Context is not a UiContext, we obtain WindowManager from its application
      // context.
      context.applicationContext.getSystemService(WindowManager::class.java)
    }
    // currentWindowMetrics is read twice, so bounds and density come from separate queries.
    return WindowMetrics(
      windowManager.currentWindowMetrics.bounds,
      windowManager.currentWindowMetrics.density
    )
  }

  /**
   * Returns the current WindowMetrics in pixels based on the given `activity`.
   */
  public override fun createForActivity(activity: Activity, densityCompatHelper: DensityCompatHelper): WindowMetrics {
    // The Activity case is delegated unchanged to WindowMetricsCalculatorCompat.
    return WindowMetricsCalculatorCompat.createForActivity(activity, densityCompatHelper)
  }

}
