/*
 * Combines a MutableValue, fully delegated, with a coroutine context.
 */
package unnamed

import kotlin.coroutines.CoroutineContext

class StateWithContext<T>(
    state: MutableValue<T>,
    override val coroutineContext: CoroutineContext
) : ValueProducerScope<T>, MutableValue<T> by state
