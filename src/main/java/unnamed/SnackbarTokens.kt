/*
 * Maps snackbar styling to shared shape, typography and inverse color scheme key tokens.
 */
package unnamed

internal object SnackbarTokens {
    val CornerSize = ShapeKeyTokens.CornerExtraSmall
    val BodySmallFont = TypographyKeyTokens.BodySmall
    val InverseOnSurfaceColor = ColorSchemeKeyTokens.InverseOnSurface
    val InverseSurfaceColor = ColorSchemeKeyTokens.InverseSurface
}
