/*
 * Groups a child type with the horizontal and vertical alignment it uses.
 */
package unnamed

import androidx.compose.ui.Alignment

public data class BoxChildSelector(
    val type: BoxChildType,
    val horizontalAlignment: Alignment.Horizontal,
    val verticalAlignment: Alignment.Vertical
)
