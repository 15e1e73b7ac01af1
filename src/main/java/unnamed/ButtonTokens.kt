/*
 * Fixed design tokens for a button: colors, elevations, sizes, shapes and opacities. Many tokens
 * are aliases of earlier ones, so changing one base token also moves every alias chained to it.
 */
package unnamed

internal object ButtonTokens {
    val ContainerColor = cw2.Primary
    val ContainerElevation = ih6.a.a()
    val ContainerSize = kv5.l(40.0f)
    val CornerFullShape = aph.CornerFull
    val CornerMediumShape = aph.CornerMedium
    val DisabledContainerColor = cw2.OnSurface
    val DisabledContainerElevation = ih6.a.a()
    /**
     * Opacities are fractions in 0..1: 0.1 applies to the disabled container and 0.38 to disabled
     * icons and labels.
     */
    val DisabledContainerOpacity = 0.1f
    val DisabledIconColor = cw2.OnSurfaceVariant
    val DisabledIconOpacity = 0.38f
    val DisabledLabelTextColor = DisabledIconColor
    val DisabledLabelTextOpacity = 0.38f
    val FocusContainerElevation = ih6.a.a()
    val FocusIconColor = cw2.OnPrimary
    val FocusLabelTextColor = FocusIconColor
    val HoverContainerElevation = ih6.a.b()
    val HoverIconColor = FocusLabelTextColor
    val HoverLabelTextColor = HoverIconColor
    /**
     * Alias chains resolve step by step; for example IconColor goes through HoverLabelTextColor,
     * HoverIconColor, FocusLabelTextColor and FocusIconColor, ending at cw2.OnPrimary.
     */
    val IconColor = HoverLabelTextColor
    val IconLabelSpace = kv5.l(8.0f)
    val IconSize = kv5.l(20.0f)
    val LabelTextColor = IconColor
    val LeadingIconColor = LabelTextColor
    /**
     * Resolves through DisabledLabelTextColor and DisabledIconColor to cw2.OnSurfaceVariant, which
     * every Unselected icon and label color below inherits.
     */
    val OutlineColor = DisabledLabelTextColor
    val LeadingIconSize = kv5.l(24.0f)
    val PressedContainerElevation = ih6.a.a()
    val CornerSmallShape = aph.CornerSmall
    val PressedIconColor = LeadingIconColor
    val PressedLabelTextColor = PressedIconColor
    val SelectedContainerColor = ContainerColor
    val ContainerShape = CornerFullShape
    val SelectedContainerShape = CornerMediumShape
    /**
     * Every Selected icon and label color chains back through the pressed, leading and plain icon
     * tokens to cw2.OnPrimary.
     */
    val SelectedIconColor = PressedLabelTextColor
    val SelectedFocusIconColor = SelectedIconColor
    val SelectedHoverIconColor = SelectedFocusIconColor
    val SelectedPressedIconColor = SelectedHoverIconColor
    val SelectedLabelTextColor = SelectedPressedIconColor
    val SelectedFocusLabelTextColor = SelectedLabelTextColor
    val SelectedHoverLabelTextColor = SelectedFocusLabelTextColor
    val TrailingIconSize = kv5.l(24.0f)
    val UnselectedContainerColor = cw2.SurfaceContainer
    val UnselectedIconColor = OutlineColor
    val UnselectedFocusIconColor = UnselectedIconColor
    val UnselectedHoverIconColor = UnselectedFocusIconColor
    val UnselectedPressedIconColor = UnselectedHoverIconColor
    val UnselectedLabelTextColor = UnselectedPressedIconColor
    val UnselectedFocusLabelTextColor = UnselectedLabelTextColor
    val UnselectedHoverLabelTextColor = UnselectedFocusLabelTextColor
}
