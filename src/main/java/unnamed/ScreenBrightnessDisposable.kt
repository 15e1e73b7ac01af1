/*
 * On disposal, lets the activity choose its orientation again and restores the window brightness
 * to originalBrightness; with a null activity nothing happens.
 */
package unnamed

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult

internal class ScreenBrightnessDisposable(
    private val activity: Activity?,
    private val originalBrightness: Float,
) : DisposableEffectResult {
    override fun dispose() {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        activity?.window?.let {
            val attrs = it.attributes
            attrs.screenBrightness = originalBrightness
            it.attributes = attrs
        }
    }
}
