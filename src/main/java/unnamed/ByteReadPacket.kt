package unnamed

import java.nio.ByteBuffer

/**
 * A read-only view into a chain of [hn2] instances.
 */
class ByteReadPacket(
    head: hn2,
    remaining: Long,
    pool: q0d<hn2>,
) : wv9(head, remaining, pool) {
    init {
        T()
    }

    override fun r(): hn2? = null

    override fun g() {}

    /**
     * Creates a copy of this packet.
     */
    fun copy(): ByteReadPacket {
        val copy = ay1.a(z())
        return ByteReadPacket(copy, O(), I())
    }

    /**
     * Always reports zero bytes copied, whatever destination, offset or length is given.
     */
    override fun s(
        destination: ByteBuffer,
        offset: Int,
        length: Int,
    ): Int = 0

    override fun toString(): String = "ByteReadPacket[${hashCode()}]"

    companion object {
        /**
         * Shared instance with zero remaining bytes, created once and reused by every caller.
         */
        val Empty: ByteReadPacket = ByteReadPacket(hn2.j.a(), 0L, hn2.j.b())
    }
}
