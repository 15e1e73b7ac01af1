/*
 * Chooses ripple fade timings by interaction type and builds the ripple node. Every spec is a
 * linear tween, and fadeInSpec and fadeOutSpec only forward to enterSpec and exitSpec.
 */
package unnamed

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.graphics.ColorProducer

internal object RippleSpecs {
    /**
     * Durations are in milliseconds. The 15 ms value also backs DefaultSpec, which covers every
     * case that has no timing of its own.
     */
    private const val PressedInDuration = 15
    private const val FocusEnterDuration = 45
    private const val HoverAndPressedExitDuration = 150

    val DefaultSpec = TweenSpec<Float>(durationMillis = PressedInDuration, easing = LinearEasing)

    fun fadeInSpec(interaction: Interaction): AnimationSpec<Float> = enterSpec(interaction)

    fun fadeOutSpec(interaction: Interaction): AnimationSpec<Float> = exitSpec(interaction)

    /**
     * Focus and drag start fade in over 45 ms, while hover and any other interaction use the 15 ms
     * default.
     */
    fun enterSpec(interaction: Interaction): AnimationSpec<Float> = when (interaction) {
        is HoverInteraction -> DefaultSpec
        is FocusInteraction -> TweenSpec(durationMillis = FocusEnterDuration, easing = LinearEasing)
        is DragInteraction.Start -> TweenSpec(durationMillis = FocusEnterDuration, easing = LinearEasing)
        else -> DefaultSpec
    }

    /**
     * Only drag start gets a slower 150 ms exit, and hover, focus and everything else fade out in
     * 15 ms.
     */
    fun exitSpec(interaction: Interaction): AnimationSpec<Float> = when (interaction) {
        is HoverInteraction -> DefaultSpec
        is FocusInteraction -> DefaultSpec
        is DragInteraction.Start -> TweenSpec(durationMillis = HoverAndPressedExitDuration, easing = LinearEasing)
        else -> DefaultSpec
    }

    /**
     * Passes all arguments unchanged to createRippleNode.
     */
    fun createRipple(
        interactionSource: InteractionSource,
        bounded: Boolean,
        radius: Float,
        color: ColorProducer,
        rippleAlpha: () -> RippleAlpha
    ): KeyHandler = createRippleNode(
        interactionSource,
        bounded,
        radius,
        color,
        rippleAlpha
    )
}
