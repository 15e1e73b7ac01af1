/*
 * Minimal stream interface whose single suspending collect method takes a FlowCollector.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

interface Flow<out T> {
    suspend fun collect(collector: FlowCollector<T>)
}
