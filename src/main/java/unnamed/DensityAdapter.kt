/*
 * Supplies a placement scope whose density, font scale, layout direction and parent width are read
 * from the owner on each access, so they track its current values.
 */
package unnamed

import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.node.Owner
import androidx.compose.ui.unit.LayoutDirection

/**
 * Adapter for [Placeable.PlacementScope] backed by an [Owner].
 */
internal class DensityAdapter(
    val owner: Owner
) : Placeable.PlacementScope() {

    override val fontScale: Float
        get() = owner.density.fontScale

    override val density: Float
        get() = owner.density.density

    override val parentLayoutDirection: LayoutDirection
        get() = owner.layoutDirection

    /**
     * Parent width is the owner's root node width.
     */
    override val parentWidth: Int
        get() = owner.root.width
}
