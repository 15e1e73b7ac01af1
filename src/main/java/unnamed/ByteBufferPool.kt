/*
 * Declares a pool contract: acquire a ByteBuffer of a requested size and release it back.
 */
package unnamed

import java.nio.ByteBuffer

interface ByteBufferPool {
    fun acquire(size: Int): ByteBuffer

    fun release(instance: ByteBuffer)
}
