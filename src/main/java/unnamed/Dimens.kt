/*
 * Keeps the screens' spacing in one place as fixed Dp values from 4.dp to 88.dp. Many names share
 * a value, for example smallPadding, gridGap and rowSpacing are all 8.dp. Each name is still its
 * own constant, so changing one moves only the screens that use that name and leaves other spots
 * of the same size as they are.
 */
package unnamed

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Layout dimensions shared by the screens, under the names they use.
 */
object Dimens {
    val small: Dp = 8.dp
    val smallPadding: Dp = 8.dp
    val smallSpacing: Dp = 4.dp
    val textPadding: Dp = 4.dp
    val badgeInset: Dp = 4.dp
    val innerSpacing: Dp = 4.dp
    val iconSpacing: Dp = 8.dp
    val actionSpacing: Dp = 8.dp
    val columnGap: Dp = 8.dp
    val gridGap: Dp = 8.dp
    val tileSpacing: Dp = 8.dp
    val itemGap: Dp = 8.dp
    val itemSpacing: Dp = 8.dp
    val rowSpacing: Dp = 8.dp
    val contentSpacing: Dp = 12.dp
    val rowPadding: Dp = 12.dp
    val pickerPadding: Dp = 16.dp
    val barPadding: Dp = 16.dp
    val contentPadding: Dp = 16.dp
    val screenPadding: Dp = 16.dp
    val sheetPadding: Dp = 16.dp
    val paneHorizontalPadding: Dp = 16.dp
    val paneVerticalPadding: Dp = 8.dp
    val listTopPadding: Dp = 8.dp
    val sectionSpacing: Dp = 24.dp
    val dialogPadding: Dp = 24.dp
    val bottomSpacing: Dp = 24.dp
    val bottomPadding: Dp = 88.dp
    val listBottomPadding: Dp = 88.dp
    val selectionBarOffset: Dp = 88.dp
    val miniPlayerBottomPadding: Dp = 88.dp
}
