/*
 * Thread-context coroutine element that can copy itself or build a context from an overwriting
 * element.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

internal interface ChainedModifier<S> : ThreadContextElement<S> {
    fun copy(): ChainedModifier<S>
    fun withOverwrite(overwritingElement: CoroutineContext.Element): CoroutineContext
}
