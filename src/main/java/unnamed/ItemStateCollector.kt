/*
 * Collects back stack entries, maps each route to a tool through NavHostRoutes.parseRoute and
 * records the tool name on usbMonitor, skipping routes that parse to null.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

private class ItemStateCollector<T>(private val container: AppContainer) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast is checked at runtime, so a value that is not a BackStackEntry throws
        // ClassCastException.
        collectItem(value as BackStackEntry)
    }

    private suspend fun collectItem(entry: BackStackEntry) {
        val tool = NavHostRoutes.parseRoute(entry.destination().route()) ?: return
        // Pro-only tools are not recorded unless pro is active
        if (tool.requiresPro() && !(container.billingClient.proActive().value)) return
        container.usbMonitor.recordUsage(tool.name)
    }
}
