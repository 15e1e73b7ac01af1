/*
 * Keeps an smd per thread, and threads without one fall back to h65.a.
 */
package unnamed

object ThreadDispatchHolder {
    @JvmField
    val currentDispatcher = ThreadLocal<smd<Thread>>()

    fun getCurrentDispatcher(): smd<Thread> = currentDispatcher.get() ?: h65.a
    fun isCustomDispatcher() = getCurrentDispatcher() !== s5f.a
}
