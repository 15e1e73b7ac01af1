/*
 * Shared constants pairing two fixed heights, 152dp and 120dp, with two typography tokens.
 */
package unnamed

import androidx.compose.ui.unit.dp

object LayoutDimens {
    val ExpandedHeight = 152.dp
    val CompactHeight = 120.dp
    val TitleFont = TypographyToken.TitleMedium
    val DisplayFont = TypographyToken.DisplaySmall
}
