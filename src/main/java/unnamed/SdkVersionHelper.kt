/*
 * Returns Api31Impl's attribute resource value on API 31 and above, and 0 below that, so 0 is the
 * fallback.
 */
package unnamed

import androidx.compose.ui.platform.Api31Impl

import android.content.Context
import android.os.Build

object SdkVersionHelper {
    fun queryForApi31(context: Context): Int {
        return if (Build.VERSION.SDK_INT >= 31) {
            Api31Impl.getAttributeResourceValueOrZero(context)
        } else {
            0
        }
    }
}
