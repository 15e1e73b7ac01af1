/*
 * Turns a PointerIconKind into an Android PointerIcon and installs it on a view.
 */
package unnamed

import android.content.Context
import android.view.PointerIcon
import android.view.View

object PointerIconHelper {
    fun applyPointerIcon(view: View, icon: PointerIconKind) {
        val resolvedIcon: PointerIcon = resolvePointerIcon(view.context, icon)
        // Assigns only when the resolved icon differs, which avoids a redundant set.
        if (view.pointerIcon != resolvedIcon) {
            view.pointerIcon = resolvedIcon
        }
    }

    fun resolvePointerIcon(context: Context, icon: PointerIconKind): PointerIcon {
        return if (icon is WrappedPointerIcon) {
            icon.pointerIcon
        } else if (icon is SystemPointerIconType) {
            PointerIcon.getSystemIcon(context, icon.type)
        } else {
            // Any other kind falls back to the fixed system icon type 1000.
            PointerIcon.getSystemIcon(context, 1000)
        }
    }
}
