/*
 * Tracks outstanding focus interactions in a shared list and mirrors whether any remain into a
 * Compose state.
 */
package unnamed

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class IsFocusedCollector(
    val list: MutableList<FocusInteraction.Focus>,
    val isFocused: MutableState<Boolean>,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        when (value) {
            is FocusInteraction.Focus -> list.add(
                value
            )

            is FocusInteraction.Unfocus -> list.remove(
                value.focus
            )
        }
        // Runs for every interaction, not only focus ones; two Focus events followed by one
        // matching Unfocus still leave the state true.
        isFocused.value = list.isNotEmpty()
    }
}
