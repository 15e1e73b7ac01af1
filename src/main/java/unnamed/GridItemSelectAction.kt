/*
 * A no-argument callback built by ItemSelectContent for each grid cell; every call reads
 * item.action at that moment and passes it to callback.
 */
package unnamed

class GridItemSelectAction(
    val callback: Function1<ModelId, Unit>,
    val item: PluginActionItem
) : Function0<Unit> {
    override fun invoke() {
        callback(item.action)
    }
}
