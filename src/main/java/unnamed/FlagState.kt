/*
 * Coroutine context element carrying one mutable boolean, looked up in a context through its Key
 * companion.
 */
package unnamed

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class FlagState : AbstractCoroutineContextElement(Key) {
    var flag = false
    companion object Key : CoroutineContext.Key<FlagState>
}
