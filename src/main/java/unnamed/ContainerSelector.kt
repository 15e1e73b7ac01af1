/*
 * Describes a container by child type and child count, with optional horizontal and vertical
 * alignments; equality compares all four fields.
 */
package unnamed

import androidx.compose.ui.Alignment

internal data class ContainerSelector internal constructor(
    internal val type: BoxChildType,
    internal val numChildren: Int,
    internal val horizontalAlignment: Alignment.Horizontal? = null,
    internal val verticalAlignment: Alignment.Vertical? = null,
)
