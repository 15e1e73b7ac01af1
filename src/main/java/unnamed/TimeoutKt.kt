/*
 * Builds a vsj bound to this scope, passing the arguments through; the clock defaults to fx4.c().
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

fun CoroutineScope.startTimeout(
    name: String = "",
    timeoutMs: Long,
    clock: () -> Long = { fx4.c() },
    onTimeout: suspend () -> Unit,
): vsj {
    return vsj(name, timeoutMs, clock, this, onTimeout)
}
