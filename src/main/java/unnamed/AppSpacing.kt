package unnamed

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Spacing of the app's content blocks (empty states, reports, hero cards).
 */
object AppSpacing {
    val small: Dp = 8.dp
    val compactSpacing: Dp = 8.dp
    val itemSpacing: Dp = 12.dp
    val cardSpacing: Dp = 12.dp
    val medium: Dp = 16.dp
    val contentPadding: Dp = 16.dp
    val screenPadding: Dp = 16.dp
    val topPadding: Dp = 8.dp
    val large: Dp = 24.dp
    val sectionSpacing: Dp = 24.dp
    val heroPadding: Dp = 24.dp
    val bottomPadding: Dp = 88.dp
}
