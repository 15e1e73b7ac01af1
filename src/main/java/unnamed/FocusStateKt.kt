/*
 * Exposes an InteractionSource's focus as a Boolean State, leaving the Focus/Unfocus bookkeeping
 * to IsFocusedCollector.
 */
package unnamed

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/**
 * Collects this source's focus interactions and exposes whether it is
 * currently focused as a [State].
 */
@Composable
fun InteractionSource.collectIsFocusedAsState(): State<Boolean> {
    val isFocused = remember { mutableStateOf(false) }

    // Keyed on the source, so a new source restarts collection with a fresh list, while the
    // remembered state keeps its last value until an event arrives.
    LaunchedEffect(this) {
        val focusers = mutableListOf<FocusInteraction.Focus>()
        interactions.collect(IsFocusedCollector(focusers, isFocused))
    }

    return isFocused
}
