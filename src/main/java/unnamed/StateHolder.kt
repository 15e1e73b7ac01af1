package unnamed

import androidx.compose.runtime.snapshots.StateRecord
import androidx.compose.ui.Modifier

/**
 * A [Modifier.Element] that exposes a [StateRecord].
 */
internal interface StateHolder : Modifier.Element {
    val stateRecord: StateRecord
}
