/*
 * Wraps an AtomicBoolean so the flag reads and writes atomically; @JvmField also exposes it
 * directly.
 */
package unnamed

import java.util.concurrent.atomic.AtomicBoolean

class AtomicFlag(initialValue: Boolean) {
    @JvmField
    val flag: AtomicBoolean = AtomicBoolean(initialValue)

    fun getFlag(): Boolean = flag.get()

    fun setFlag(value: Boolean) {
        flag.set(value)
    }
}
