/*
 * Handler with the same body as SelectItemAction: it stores its vault item as pending.
 */
package unnamed

internal class SelectItemAlternateAction(
    private val item: VaultItem,
    private val pendingItem: androidx.compose.runtime.MutableState<
            VaultItem?
            >,
) : () -> Unit {
    override fun invoke() {
        assignSelectedItem(pendingItem, item)
    }
}
