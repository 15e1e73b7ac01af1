/*
 * Gathers app-wide default style values in one object. Each value is read once from DesignTokens,
 * except fullRoundedShape, which is a fixed percentage corner.
 */
package unnamed

import androidx.compose.foundation.shape.CornerSize

object Defaults {
    val primaryColor = DesignTokens.smallShape
    val onPrimaryColor = DesignTokens.shape8
    val secondaryColor = DesignTokens.shape12
    val onSecondaryColor = DesignTokens.shape16
    val backgroundColor = DesignTokens.shape20
    val surfaceColor = DesignTokens.iconSmall
    val errorColor = DesignTokens.iconMedium
    val onErrorColor = DesignTokens.iconBoxLarge

    /**
     * The shape entries take corner-size tokens in rising order of token name.
     */
    val smallShape = DesignTokens.cornerSize0
    val mediumShape = DesignTokens.cornerSize4
    val largeShape = DesignTokens.cornerSize8
    val extraLargeShape = DesignTokens.cornerSize12

    val buttonShape = DesignTokens.cornerSize16
    val cardShape = DesignTokens.cornerSize20
    val dialogShape = DesignTokens.cornerSize28

    val chipShape = DesignTokens.cornerSize32
    val fabShape = DesignTokens.cornerSize48
    /**
     * An Int CornerSize is a percentage of the shape's size, not dp, so this value does not scale
     * with density.
     */
    val fullRoundedShape = CornerSize(100)
}
