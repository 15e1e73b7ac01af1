/*
 * Draw modifier node that tints its content with glowColor according to focus and press. On attach
 * it collects interactions from the source and counts focus and press events. It stores whether
 * each count is positive in snapshot state. draw reads that state, so a change triggers a redraw,
 * and pressed takes precedence over focused for both alpha levels.
 */
package unnamed

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.DrawModifierNode
import kotlinx.coroutines.launch

class TvFocusNode(
    private val interactionSource: InteractionSource,
    private val glowColor: Color
) : Modifier.Node(), DrawModifierNode {
    private val isFocusedState = mutableStateOf(false)
    private val isPressedState = mutableStateOf(false)

    var isFocused: Boolean
        get() = isFocusedState.value
        set(value) {
            isFocusedState.value = value
        }

    var isPressed: Boolean
        get() = isPressedState.value
        private set(value) {
            isPressedState.value = value
        }

    override fun onAttach() {
        // The collector runs in the node's coroutineScope, which ends on detach, and the counts
        // restart at zero on each attach.
        coroutineScope.launch {
            var focusInCount = 0
            var pressCount = 0
            // Counting rather than a boolean keeps the state true while any Focus or Press is
            // unmatched. For example, two Presses and one Release leave pressCount at 1, so
            // isPressed stays true.
            interactionSource.interactions.collect { interaction ->
                when (interaction) {
                    is FocusInteraction.Focus -> focusInCount++
                    is FocusInteraction.Unfocus -> focusInCount--
                    is PressInteraction.Press -> pressCount++
                    is PressInteraction.Release -> pressCount--
                    is PressInteraction.Cancel -> pressCount--
                }
                isFocused = focusInCount > 0
                isPressed = pressCount > 0
            }
        }
    }

    override fun androidx.compose.ui.graphics.drawscope.ContentDrawScope.draw() {
        val glowAlpha = when {
            isPressed -> 0.32f
            isFocused -> 0.22f
            else -> 0f
        }
        // The layer beneath the content is skipped at zero alpha, so an idle node draws only its
        // content.
        if (glowAlpha > 0f) {
            drawRect(color = glowColor.copy(alpha = glowAlpha))
        }

        drawContent()

        // A second tint is drawn over the content at a higher alpha. For example, a focused node
        // gets 0.22 beneath and 0.26 on top.
        val overlayAlpha = when {
            isPressed -> 0.36f
            isFocused -> 0.26f
            else -> 0f
        }
        if (overlayAlpha > 0f) {
            drawRect(color = glowColor.copy(alpha = overlayAlpha))
        }
    }

    companion object
}
