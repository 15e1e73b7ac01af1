package unnamed

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Paddings and gaps of the inspection screens (local risk scanner, metadata inspector). */
object Layout {
    val HeroPadding: Dp = 20.dp
    val CardPadding: Dp = 16.dp
    val ItemPadding: Dp = 12.dp
    val SectionSpacing: Dp = 12.dp
    val TextSpacing: Dp = 6.dp
    val LineSpacing: Dp = 2.dp
    val BottomSpacing: Dp = 24.dp
}
