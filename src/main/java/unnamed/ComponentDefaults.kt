/*
 * Holds the fixed size, colour, elevation, shape and spacing values for one component. The
 * disabled colours reuse the enabled content colours, so they look the same.
 */
package unnamed

object ComponentDefaults {
    val iconSize = 32.dp
    val containerColor = cw2.Surface
    val elevation = ih6.a()
    val shape = aph.CornerNone
    val borderWidth = 0.dp
    val contentPadding = 24.dp
    val contentColor = cw2.OnSurface
    val spacing = 4.dp

    val secondaryContainerColor = cw2.SurfaceContainer
    val pressedElevation = ih6.c()

    val variantContentColor = cw2.OnSurfaceVariant
    val disabledContentColor = contentColor
    val disabledVariantContentColor = variantContentColor

    val borderSpacing = 4.dp
}
