/*
 * Registers a dispose callback that hands bitmap back to refCounter, but only while enabled is
 * true.
 */
package unnamed

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

fun DisposableEffectScope.recycleBitmap(
    enabled: Boolean,
    refCounter: BitmapRefCounter,
    bitmap: Bitmap,
): DisposableEffectResult = onDispose {
            if (enabled) {
                refCounter.release(bitmap)
            }
        }
