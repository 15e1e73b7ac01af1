package unnamed

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The app's spacing scale (4 dp grid), under the names the screens use for it.
 */
object Spacing {
    // Scale
    val xxs: Dp = 2.dp
    val extraExtraSmall: Dp = 2.dp
    val tiny: Dp = 4.dp
    val xs: Dp = 4.dp
    @get:JvmName("getXsUpper")
    val Xs: Dp = 4.dp
    val XS: Dp = 4.dp
    val extraSmall: Dp = 4.dp
    val sm: Dp = 8.dp
    @get:JvmName("getSmUpper")
    val Sm: Dp = 8.dp
    val S: Dp = 8.dp
    val small: Dp = 8.dp
    val Mdxs: Dp = 12.dp
    val M: Dp = 12.dp
    val smallMedium: Dp = 12.dp
    val md: Dp = 16.dp
    @get:JvmName("getMdUpper")
    val Md: Dp = 16.dp
    val L: Dp = 16.dp
    val medium: Dp = 16.dp
    val lg: Dp = 24.dp
    @get:JvmName("getXlUpper")
    val Xl: Dp = 24.dp
    val XL: Dp = 24.dp
    val large: Dp = 24.dp
    val xl: Dp = 32.dp
    val extraLarge: Dp = 32.dp
    val xxl: Dp = 48.dp
    val extraExtraLarge: Dp = 48.dp

    // Roles
    val line: Dp = 4.dp
    val lineGap: Dp = 4.dp
    val lineSpacing: Dp = 4.dp
    val textGap: Dp = 4.dp
    val textSpacing: Dp = 4.dp
    val tightSpacing: Dp = 4.dp
    val tight: Dp = 4.dp
    val label: Dp = 4.dp
    val compact: Dp = 8.dp
    val gap: Dp = 8.dp
    val gridGap: Dp = 8.dp
    val rowGap: Dp = 8.dp
    val itemGap: Dp = 8.dp
    val itemSpacing: Dp = 8.dp
    val iconGap: Dp = 8.dp
    val iconPadding: Dp = 8.dp
    val inner: Dp = 8.dp
    val vertical: Dp = 8.dp
    val groupSpacing: Dp = 8.dp
    val item: Dp = 12.dp
    val itemPadding: Dp = 12.dp
    val inset: Dp = 12.dp
    val textInset: Dp = 4.dp
    val rowInset: Dp = 16.dp
    val cardPadding: Dp = 16.dp
    val contentPadding: Dp = 16.dp
    val horizontal: Dp = 16.dp
    val horizontalPadding: Dp = 16.dp
    val gutter: Dp = 16.dp
    val page: Dp = 16.dp
    val screenPadding: Dp = 16.dp
    val screenHorizontal: Dp = 16.dp
    val sheetInset: Dp = 16.dp
    val topPadding: Dp = 8.dp
    val section: Dp = 24.dp
    val sectionGap: Dp = 24.dp
    val sectionSpacing: Dp = 24.dp
    val dialog: Dp = 24.dp
    val sheetBottom: Dp = 24.dp
    val bottomInset: Dp = 24.dp
    val bottomPadding: Dp = 88.dp
    val listBottom: Dp = 88.dp

    fun compact(): Dp = compact
    fun compactSpacing(): Dp = compact
    fun contentPadding(): Dp = contentPadding
    fun itemSpacing(): Dp = itemSpacing
    fun item(): Dp = item
    fun default(): Dp = medium
    fun edge(): Dp = medium
    fun section(): Dp = section
    fun bottom(): Dp = bottomPadding
}
