/*
 * Chooses the float animation spec for a text field transition from the states at both ends of a
 * segment.
 */
package unnamed

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.runtime.Composable

internal class TextFieldTransitionSpec(
    val focusedSpec: FiniteAnimationSpec<Float>,
    val unfocusedSpec: FiniteAnimationSpec<Float>,
) : @Composable (Transition.Segment<tw9>) -> FiniteAnimationSpec<Float> {
    @Composable
    override fun invoke(transitionSpec: Transition.Segment<tw9>): FiniteAnimationSpec<Float> =
        with(transitionSpec) {
            // First match wins: Focused to UnfocusedEmpty uses focusedSpec, UnfocusedEmpty to
            // Focused or UnfocusedNotEmpty to UnfocusedEmpty use unfocusedSpec, and every other
            // pair falls back to focusedSpec.
            when {
                tw9.Focused isTransitioningTo tw9.UnfocusedEmpty -> focusedSpec
                tw9.UnfocusedEmpty isTransitioningTo tw9.Focused ||
                    tw9.UnfocusedNotEmpty isTransitioningTo tw9.UnfocusedEmpty -> unfocusedSpec
                else -> focusedSpec
            }
        }
}
