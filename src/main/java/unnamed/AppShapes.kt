/*
 * Names the rounded shapes the screens use, so that many names share one value. For example,
 * small, thumbnail and chip are all 8 dp corners, and card, Card and card() give the same shape.
 */
package unnamed

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * The app's rounded shapes, under the names the screens use for them.
 */
object AppShapes {
    val small: Shape = RoundedCornerShape(8.dp)
    val badge: Shape = RoundedCornerShape(6.dp)
    val pdfBadge: Shape = RoundedCornerShape(4.dp)
    val selectionBadge: Shape = CircleShape
    val thumbnail: Shape = RoundedCornerShape(8.dp)
    val chip: Shape = RoundedCornerShape(8.dp)
    val tab: Shape = RoundedCornerShape(12.dp)
    val medium: Shape = RoundedCornerShape(12.dp)
    val field: Shape = RoundedCornerShape(12.dp)
    val icon: Shape = RoundedCornerShape(12.dp)
    val iconTile: Shape = RoundedCornerShape(12.dp)
    val row: Shape = RoundedCornerShape(16.dp)
    val tile: Shape = RoundedCornerShape(16.dp)
    val large: Shape = RoundedCornerShape(16.dp)
    val card: Shape = RoundedCornerShape(20.dp)
    /**
     * The card and Card getters would both compile to getCard on the JVM, so this one is renamed.
     */
    @get:JvmName("getCardUpper")
    val Card: Shape = card
    val panel: Shape = RoundedCornerShape(24.dp)
    val extraLarge: Shape = RoundedCornerShape(28.dp)
    val dialog: Shape = RoundedCornerShape(28.dp)
    /**
     * Only the top corners are rounded, so the sheet sits flat on the bottom edge.
     */
    val sheet: Shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
    val bottomSheet: Shape = sheet
    /**
     * Here 50 is a percentage, so the ends stay fully round at any height.
     */
    val pill: Shape = RoundedCornerShape(50)
    val full: Shape = CircleShape
    val round: Shape = CircleShape

    fun card(): Shape = card
}
