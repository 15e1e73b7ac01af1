/*
 * Holds the chip design tokens: dimensions wrapped in kv5, colour roles, alpha fractions, a label
 * typography and elevations from ih6.
 */
package unnamed

internal object ChipTokens {
    val ChipHeight = kv5(32.0f)
    val Shape = ShapeToken.CornerSmall
    val ContentColor = ColorRole.OnSurface
    /**
     * Alphas are fractions in 0..1. Disabled content uses 0.38, and the pressed and dragged
     * overlays use 0.12.
     */
    val DisabledAlpha = 0.38f
    val ElevationDefault = ih6.e()
    val DisabledContentColor = ContentColor
    val ContainerColor = ColorRole.SurfaceContainerLow
    val ContainerElevation = ih6.b()
    val DisabledIconColor = DisabledContentColor
    val SelectedElevation = ih6.a()
    val PressedAlpha: Float = 0.12f
    val DraggedElevation = ih6.b()
    val FocusedElevation = ih6.c()
    val HoveredElevation = ih6.b()
    val PressedElevation = ih6.a()
    val DisabledOutlineColor = DisabledIconColor
    val DraggedAlpha = 0.12f
    /**
     * This alias chain runs through DisabledOutlineColor, DisabledIconColor and
     * DisabledContentColor to ContentColor. As a result, every label colour below resolves to
     * ColorRole.OnSurface.
     */
    val FocusedLabelColor = DisabledOutlineColor

    val OutlineColor = ColorRole.OutlineVariant
    val OutlineWidth = kv5(1.0f)
    val SecondaryColor = ColorRole.Secondary
    val HoveredLabelColor = FocusedLabelColor
    val PressedLabelColor = HoveredLabelColor
    val LabelColor = PressedLabelColor

    val LabelTextStyle = TypographyToken.LabelLarge
    val DraggedLabelColor = LabelColor
    val UnselectedLabelColor = DraggedLabelColor
    val DisabledIconAlpha = 0.38f
    val IconColor = ColorRole.Primary
    /**
     * The icon aliases chain back to IconColor, so TrailingIconColor and LeadingContentColor also
     * resolve to ColorRole.Primary.
     */
    val FocusedIconColor = IconColor
    val HoveredIconColor = FocusedIconColor
    val TrailingIconColor = HoveredIconColor

    val IconSize = kv5(18.0f)
    val LeadingContentColor = TrailingIconColor
}
