/*
 * Pairs a fixed key with a kind and a value held in Compose state, so writes recompose readers.
 */
package unnamed

import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf

class KeyedState(
    val key: Int,
    kind: ConditionKind,
    value: String,
) {
    var kind: ConditionKind by mutableStateOf(kind)
    var value: String by mutableStateOf(value)
}
