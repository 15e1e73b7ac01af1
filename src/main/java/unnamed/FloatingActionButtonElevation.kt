package unnamed

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.launch

/**
 * Represents the elevation for a floating action button under different circumstances.
 */
@Stable
class FloatingActionButtonElevation(
    private val defaultElevation: Dp,
    private val pressedElevation: Dp,
    private val focusedElevation: Dp,
    private val hoveredElevation: Dp
) {
    /**
     * Represents the elevation used in a floating action button, depending on its interaction state.
     *
     * @param interactionSource the [InteractionSource] for this floating action button, used to
     * determine whether the button is pressed, focused, or hovered
     */
    @Composable
    fun animateElevation(interactionSource: InteractionSource): State<Dp> {
        // Keyed on the source, so a new source starts fresh state. Arguments go in the order
        // default, pressed, hovered, focused.
        val lastInteractions = remember(interactionSource) {
            AnimatedElevationState(
                defaultElevation,
                pressedElevation,
                hoveredElevation,
                focusedElevation
            )
        }

        // Keyed on this; equals compares all four values, so only a changed value re-runs this and
        // moves the current target.
        LaunchedEffect(this) {
            lastInteractions.animateTo(
                defaultElevation,
                pressedElevation,
                hoveredElevation,
                focusedElevation
            )
        }

        // Interactions that have started but not ended. Each end event removes the start event it
        // carries.
        LaunchedEffect(interactionSource) {
            val interactions = mutableListOf<Interaction>()
            interactionSource.interactions.collect { interaction ->
                when (interaction) {
                    is PressInteraction.Press -> interactions.add(interaction)
                    is PressInteraction.Release -> interactions.remove(interaction.press)
                    is FocusInteraction.Focus -> interactions.add(interaction)
                    is FocusInteraction.Unfocus -> interactions.remove(interaction.focus)
                    is HoverInteraction.Enter -> interactions.add(interaction)
                    is HoverInteraction.Exit -> interactions.remove(interaction.enter)
                    is PressInteraction.Cancel -> interactions.remove(interaction.press)
                }
                // The most recent active interaction sets the target; null means none is active,
                // giving the default.
                val lastInteractionsItem = interactions.lastOrNull()
                // Launched as a child so that collecting new interactions never waits for an
                // animation to finish.
                launch { lastInteractions.animateToInteraction(lastInteractionsItem) }
            }
        }
        return lastInteractions.state
    }

    /**
     * Represents the shadow elevation used in a floating action button, depending on its
     * interaction state.
     *
     * @param interactionSource the [InteractionSource] for this floating action button, used to
     * determine whether the button is pressed, focused, or hovered
     */
    @Composable
    fun shadowElevation(interactionSource: InteractionSource): State<Dp> =
        animateElevation(interactionSource = interactionSource)

    /** Returns the elevation used when the button is not interacted with. */
    fun restingElevation(): Dp = defaultElevation

    /**
     * Compares all four elevations so LaunchedEffect(this) restarts only when a value differs.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FloatingActionButtonElevation) return false

        if (defaultElevation != other.defaultElevation) return false
        if (pressedElevation != other.pressedElevation) return false
        if (hoveredElevation != other.hoveredElevation) return false
        if (focusedElevation != other.focusedElevation) return false

        return true
    }

    /**
     * Uses the same four fields as equals, so equal objects hash alike.
     */
    override fun hashCode(): Int {
        var result = defaultElevation.hashCode()
        result = 31 * result + pressedElevation.hashCode()
        result = 31 * result + focusedElevation.hashCode()
        result = 31 * result + hoveredElevation.hashCode()
        return result
    }
}
