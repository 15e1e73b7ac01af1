/*
 * Handler that stores its vault item in the shared pending-item state through assignSelectedItem.
 */
package unnamed

internal class SelectItemAction(
    private val item: VaultItem,
    private val pendingItem: androidx.compose.runtime.MutableState<
            VaultItem?
            >,
) : () -> Unit {
    override fun invoke() {
        assignSelectedItem(pendingItem, item)
    }
}
