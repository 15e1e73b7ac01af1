/*
 * Turns a PluginActionItem into a no-argument callback that reads the item's action, a ModelId, at
 * each invoke and passes it on.
 */
package unnamed

class GridItemClickAction(
    val callback: Function1<ModelId, Unit>,
    val item: PluginActionItem
) : Function0<Unit> {
    override fun invoke() = callback(item.action)
}
