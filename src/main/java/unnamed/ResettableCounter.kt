/*
 * Exposes a read-only count plus a reset method; implementers define both.
 */
package unnamed

interface ResettableCounter {
    val count: Int

    fun reset()
}
