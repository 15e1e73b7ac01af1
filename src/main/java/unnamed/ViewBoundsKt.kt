/*
 * Forwards a view and padding flag to imf, subtracting padding by default.
 */
package unnamed

import android.view.View

public fun <T : View> viewPaddingBounds(
    view: T,
    subtractPadding: Boolean = true,
): y7l<T> = imf(view, subtractPadding)
