/*
 * Wraps setBrightness as a (Float) -> Unit callback bound to one activity and brightness holder.
 */
package unnamed

import android.app.Activity
import androidx.compose.runtime.MutableFloatState

class BrightnessSetter(private val activity:Activity,
                       private val brightnessHolder:MutableFloatState):(Float)->Unit{
    override fun invoke(level: Float) {
        setBrightness(activity, brightnessHolder, level)
    }
}
