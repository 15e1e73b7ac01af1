/*
 * Invalidates the layer of the required coordinator only while the node is attached.
 */
package unnamed

import androidx.compose.ui.node.NodeKind

internal fun FocusTargetScope.launchIfEnabled() {
    if (node.isAttached) {
        val focusEvent = this.requireCoordinator(NodeKind(1))
        focusEvent.invalidateLayer()
    }
}
