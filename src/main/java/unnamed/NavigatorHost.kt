/*
 * Bundles a Context with an emc provider; the companion holds a per-thread TypedValue slot.
 */
package unnamed

import android.content.Context
import android.util.TypedValue

class NavigatorHost(val context: Context, val navigatorProvider: emc) {
    companion object {
        /** One reusable [TypedValue] per thread. */
        val tempTypedValue =
            ThreadLocal<TypedValue>()

    }
}
