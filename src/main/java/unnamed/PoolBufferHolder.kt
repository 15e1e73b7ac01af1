/*
 * Wraps a PoolBuffer as a BufferHolder and forwards reset, recycle, lock and the recycled check to
 * it.
 */
package unnamed

internal class PoolBufferHolder(
    private val delegate: PoolBuffer = PoolBuffer(),
) : BufferHolder {
    /**
     * The delegate is recycled once at construction, before any caller can use it.
     */
    init {
        delegate.recycle()
    }

    fun reset() {
        delegate.reset()
    }

    fun recycle() {
        delegate.recycle()
    }

    fun isRecycled() = delegate.isRecycled()

    fun lock() {
        delegate.lock()
    }
}
