/*
 * Drives snapping scroll animations. On each animation frame, the animated value becomes a scroll
 * delta measured against the total already scrolled, which is kept in a FloatRef shared across
 * frames. A frame ends the animation early when the scroll cannot consume its delta or the value
 * reaches a bound. animateWithTarget and animateDecay run an AnimationState and return an
 * AnimationResult holding the offset still left to reach the target, plus the final state.
 * snapFlingBehavior only bundles the layout provider and both specs into a SnapDecaySpec.
 */
package unnamed

import androidx.compose.animation.core.AnimationScope
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationState
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.snapping.AnimationResult
import androidx.compose.foundation.gestures.snapping.SnapLayoutInfoProvider

import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref.FloatRef
import kotlin.math.abs

internal val SnapThreshold = 400.dp

// Scrolls by the delta since the last frame; stops once the value passes
// target or the scroll does not consume the whole delta.
internal fun animateStep(
    target: Float,
    previousValue: FloatRef,
    consumeDelta: ScrollScope,
    onAnimationStep: (Float) -> Unit,
    it: AnimationScope<Float, FloatVector1D>
) {
    // Clamps the value to target, e.g. value 120 with target 100 gives v 100; dt is then measured
    // from the consumed total.
    val v = coerceVelocity(it.value, target)
    val dt = v - previousValue.element
    // A cancellation during scrollBy ends the animation and counts as zero consumed.
    val q = try {
        consumeDelta.scrollBy(dt)
    } catch (e: CancellationException) {
        it.cancelAnimation()
        0f
    }
    onAnimationStep(q)
    // Stops when more than half a pixel went unconsumed or when the value was clamped, meaning it
    // crossed target.
    if (abs(dt - q) > 0.5f || v != it.value) it.cancelAnimation()
    // Adds only what was consumed, so the next frame's delta includes any shortfall and the
    // caller's remainder reflects real scrolling.
    previousValue.element += q
}

internal fun animateStepToTarget(
    target: Float,
    previousValue: FloatRef,
    consumeDelta: ScrollScope,
    onAnimationStep: (Float) -> Unit,
    it: AnimationScope<Float, FloatVector1D>
) {
    // Once the value reaches the target's magnitude, this scrolls the rest up to the clamped
    // target and ends; previousValue then holds the target rather than the consumed amount.
    if (abs(it.value) >= abs(target)) {
        val v = coerceVelocity(it.value, target)
        performStep(it, consumeDelta, onAnimationStep, v - previousValue.element)
        it.cancelAnimation()
        previousValue.element = v
    } else {
        performStep(
            it, consumeDelta, onAnimationStep, it.value - previousValue.element
        )
        previousValue.element = it.value
    }
}

internal suspend fun animateDecay(
    consumeDelta: ScrollScope,
    targetOffset: Float,
    animationState: AnimationState<Float, FloatVector1D>,
    decayAnimationSpec: TypeConvertible<Float>,
    onAnimationStep: (Float) -> Unit
): AnimationResult<Float, FloatVector1D> {
    val previousValue = FloatRef()
    val hasAnimationEnsuredRunOnce = animationState.velocity != 0f
    animationState.animateDecay(
        decayAnimationSpec,
        hasAnimationEnsuredRunOnce
    ) { animateStepToTarget(targetOffset, previousValue, consumeDelta, onAnimationStep, this) }
    // The remainder is the distance still to go; e.g. target 300 with 280 tracked gives 20.
    return AnimationResult(
        targetOffset - previousValue.element,
        animationState
    )
}

private fun performStep(
    it: AnimationScope<Float, FloatVector1D>,
    consumeDelta: ScrollScope,
    onAnimationStep: (Float) -> Unit,
    dt: Float
) {
    val q = try {
        consumeDelta.scrollBy(dt)
    } catch (e: CancellationException) {
        it.cancelAnimation()
        0f
    }
    onAnimationStep(q)
    // Unlike animateStep, only an unconsumed shortfall of more than half a pixel ends the
    // animation here.
    if (abs(dt - q) > 0.5f) {
        it.cancelAnimation()
    }
}

internal suspend fun animateWithTarget(
    consumeDelta: ScrollScope,
    targetOffset: Float,
    cancelOffset: Float,
    animationState: AnimationState<Float, FloatVector1D>,
    animationSpec: AnimationSpec<Float>,
    onAnimationStep: (Float) -> Unit
): AnimationResult<Float, FloatVector1D> {
    val previousValue = FloatRef()
    val initialVelocity = animationState.velocity
    val hasAnimationEnsuredRunOnce = animationState.velocity != 0f

    animationState.animateTo(
        targetOffset,
        animationSpec,
        hasAnimationEnsuredRunOnce
    ) {
        // Frames move toward targetOffset but are clamped at cancelOffset, and the animation stops
        // there.
        animateStep(
            cancelOffset,
            previousValue,
            consumeDelta,
            onAnimationStep,
            this
        )
    }
    // The end velocity must not point past the initial velocity.
    val finalVelocity = coerceVelocity(animationState.velocity, initialVelocity)
    // The copied state carries the clamped velocity, e.g. initial 800 with end 1000 gives 800, and
    // a zero initial velocity always gives 0.
    return AnimationResult(
        targetOffset - previousValue.element,
        animationState.copy(velocity = finalVelocity)
    )
}

/**
 * Hands the whole run, with the same inputs, to the given SpringAnimation's animate.
 */
internal suspend fun animateWithSpring(
    consumeDelta: ScrollScope,
    initialTargetOffset: Float,
    initialVelocity: Float,
    animation: SpringAnimation<Float, FloatVector1D>,
    onAnimationStep: (Float) -> Unit
): AnimationResult<Float, FloatVector1D> =
    animation.animate(
        consumeDelta, initialTargetOffset, initialVelocity,
        onAnimationStep
    )

// Clamps the value so that it does not go past target; a zero target gives zero.
private fun coerceVelocity(
    velocity: Float,
    target: Float
) = when {

    target == 0f -> {
        0f
    }

    // A positive bound caps from above: (150, 100) gives 100, while (50, 100) stays 50.
    target > 0f -> {
        velocity.coerceAtMost(target)
    }

    else -> {
        // A negative bound caps from below: (-150, -100) gives -100.
        velocity.coerceAtLeast(target)
    }
}

internal fun snapFlingBehavior(
    snapLayoutInfoProvider: SnapLayoutInfoProvider,
    decayAnimationSpec: TypeConvertible<Float>,
    snapAnimationSpec: AnimationSpec<Float>
): DecaySpec = SnapDecaySpec(snapLayoutInfoProvider, decayAnimationSpec, snapAnimationSpec)
