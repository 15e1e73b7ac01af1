/*
 * Modifier element that carries a lazy list's item provider lambda, scroll state, orientation and
 * two scroll flags to a LazyListNode. Compose calls create once to build the node, and on later
 * recompositions calls update only when the new element is not equal to the old one. So equals and
 * hashCode decide whether the existing node gets refreshed with these five values.
 */
package unnamed

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.lazy.LazyListState

import androidx.compose.ui.node.ModifierNodeElement

internal class LazyListElement(
    private val itemProviderLambda: () -> LazyItemProvider,
    private val state: LazyListState,
    private val orientation: Orientation,
    private val userScrollEnabled: Boolean,
    private val reverseScrolling: Boolean,
) : ModifierNodeElement<LazyListNode>() {
    override fun create(): LazyListNode = LazyListNode(
        itemProviderLambda,
        state,
        orientation,
        userScrollEnabled,
        reverseScrolling,
    )

    override fun update(node: LazyListNode) {
        node.update(
            itemProviderLambda,
            state,
            orientation,
            userScrollEnabled,
            reverseScrolling,
        )
    }

    // The item provider lambda is compared by identity.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LazyListElement) return false

        // A fresh lambda instance on each recomposition makes the elements unequal and forces an
        // update, even if it behaves the same.
        if (itemProviderLambda !== other.itemProviderLambda) return false
        if (state != other.state) return false
        if (orientation != other.orientation) return false
        if (userScrollEnabled != other.userScrollEnabled) return false
        if (reverseScrolling != other.reverseScrolling) return false

        return true
    }

    override fun hashCode(): Int {
        // Hashes the same five fields that equals compares, so equal elements always produce equal
        // hash codes.
        var result = itemProviderLambda.hashCode()
        result = 31 * result + state.hashCode()
        result = 31 * result + orientation.hashCode()
        result = 31 * result + userScrollEnabled.hashCode()
        result = 31 * result + reverseScrolling.hashCode()
        return result
    }
}
