/*
 * Chooses a window-metrics implementation by Android API level. Each implementation computes a
 * WindowMetricsResult from a Context or an Activity plus a DensityCompatHelper.
 */
package unnamed

import androidx.window.layout.util.DensityCompatHelper

import android.app.Activity
import android.content.Context
import android.os.Build

interface PlatformAdapterFactory {
    fun computeForContext(context: Context, densityCompatHelper: DensityCompatHelper): WindowMetricsResult
    fun computeForActivity(activity: Activity, densityCompatHelper: DensityCompatHelper): WindowMetricsResult

    companion object {
        fun forCurrentSdk(): PlatformAdapterFactory {
            val sdkInt = Build.VERSION.SDK_INT
            // API 34 and up gives WindowMetricsCalculator, 30 to 33 gives
            // WindowMetricsProviderApi30, and below 30 gives WindowMetricsProvider2. For example,
            // SDK 31 picks WindowMetricsProviderApi30.
            return if (sdkInt >= 34) {
                WindowMetricsCalculator
            } else {
                if (sdkInt >= 30) {
                    WindowMetricsProviderApi30
                } else {
                    WindowMetricsProvider2
                }
            }
        }
    }
}
