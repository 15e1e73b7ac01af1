/*
 * Modifier node contract with pre and main key-event callbacks returning Boolean.
 */
package unnamed

import androidx.compose.ui.node.DelegatableNode

interface KeyEventHandler : DelegatableNode {
    fun onPreKeyEvent(keyEvent: KeyInputEvent): Boolean

    fun onKeyEvent(keyEvent: KeyInputEvent): Boolean
}
