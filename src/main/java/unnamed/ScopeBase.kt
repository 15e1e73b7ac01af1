/*
 * Abstract CoroutineScope base; each subclass must supply coroutineContext itself.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

abstract class ScopeBase : CoroutineScope
