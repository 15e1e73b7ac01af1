package unnamed

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Spacing of the notebook-style (grouped list) screens, under the names those screens use.
 * a() and e() are the names some screens call horizontalPadding and itemSpacing by.
 */
object NotebookSpacing {
    // Scale
    val hairline: Dp = 2.dp
    val xxs: Dp = 2.dp
    val GroupTight: Dp = 2.dp
    val tiny: Dp = 4.dp
    val xs: Dp = 4.dp
    val Tight: Dp = 4.dp
    val extraSmall: Dp = 4.dp
    val sm: Dp = 8.dp
    val small: Dp = 8.dp
    val SmallMedium: Dp = 12.dp
    val md: Dp = 16.dp
    val medium: Dp = 16.dp
    @get:JvmName("getMediumUpper")
    val Medium: Dp = 16.dp
    val Standard: Dp = 16.dp
    val lg: Dp = 24.dp
    val large: Dp = 24.dp
    @get:JvmName("getLargeUpper")
    val Large: Dp = 24.dp
    val xl: Dp = 32.dp
    val extraLarge: Dp = 32.dp

    // Roles
    val lineGap: Dp = 4.dp
    val spacing: Dp = 4.dp
    val listSpacing: Dp = 4.dp
    val gap: Dp = 8.dp
    val itemGap: Dp = 8.dp
    val itemSpacing: Dp = 8.dp
    val iconSpacing: Dp = 8.dp
    val headerSpacing: Dp = 8.dp
    val rowVertical: Dp = 8.dp
    val vertical: Dp = 8.dp
    val paddingVertical: Dp = 8.dp
    val headingBottomPadding: Dp = 8.dp
    val sourcePadding: Dp = 12.dp
    val bannerPadding: Dp = 12.dp
    val item: Dp = 12.dp
    val start: Dp = 16.dp
    val horizontal: Dp = 16.dp
    val horizontalPadding: Dp = 16.dp
    val paddingHorizontal: Dp = 16.dp
    val gutter: Dp = 16.dp
    val screen: Dp = 16.dp
    val screenHorizontal: Dp = 16.dp
    val screenPadding: Dp = 16.dp
    val contentPadding: Dp = 16.dp
    val topInset: Dp = 8.dp
    val contentTopPadding: Dp = 8.dp
    val headingTopPadding: Dp = 16.dp
    val section: Dp = 24.dp
    val sectionGap: Dp = 24.dp
    val bottomGap: Dp = 24.dp
    val bottomInset: Dp = 24.dp
    val screenBottom: Dp = 88.dp
    val listBottom: Dp = 88.dp
    val contentBottomPadding: Dp = 88.dp

    fun a(): Dp = horizontalPadding
    fun smallSpacing(): Dp = small
    fun e(): Dp = itemSpacing
    fun gap(): Dp = gap
    fun contentPadding(): Dp = contentPadding
    fun horizontalPadding(): Dp = horizontalPadding
    fun verticalPadding(): Dp = paddingVertical
    fun itemSpacing(): Dp = itemSpacing
    fun buttonSpacing(): Dp = small
    fun bottomPadding(): Dp = large
    fun listTopPadding(): Dp = contentTopPadding
}
