/*
 * Exposes the display's pixels-per-dp scale factor as a Context property.
 */
package unnamed

import android.content.Context

val Context.density: Float
    get() = this.resources.displayMetrics.density
