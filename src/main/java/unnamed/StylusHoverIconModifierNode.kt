/*
 * Narrows PointerIconModifierNode to stylus and eraser pointers only, and applies an icon by
 * setting it on the pointer icon service, doing nothing when that service is null.
 */
package unnamed

import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.node.TouchBoundsExpansion

internal class StylusHoverIconModifierNode(
    pointerIcon: PointerIcon,
    overrideDescendants: Boolean,
    touchBoundsExpansion: TouchBoundsExpansion
) : PointerIconModifierNode(pointerIcon, overrideDescendants, touchBoundsExpansion) {
    override val traceName: String = "androidx.compose.ui.input.pointer.StylusHoverIcon"
    override fun applyPointerIcon(icon: PointerIcon?) {
        pointerIconService()?.icon = icon
    }

    override fun supportsPointerType(pointerType: PointerType) =
        (pointerType == PointerType.Stylus ||
                pointerType == PointerType.Eraser)
}
