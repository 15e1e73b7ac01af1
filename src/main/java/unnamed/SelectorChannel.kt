/*
 * Wraps a SelectableChannel with an atomically updated interest bitmask and a registry of waiting
 * continuations. A close that succeeds happens only once: it clears the interests and resumes
 * every registered continuation with ClosedChannelCancellationException.
 */
package unnamed

import kotlinx.atomicfu.atomic
import kotlinx.atomicfu.update
import java.nio.channels.SelectableChannel
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resumeWithException

public open class SelectorChannel(
        private val selectableChannel: SelectableChannel
) : NioChannel {

    private val _interestedOps = atomic(0)
    private val continuations = ContinuationRegistry()
    private val closed = AtomicBoolean(false)

    override val channel: SelectableChannel get() = selectableChannel

    /**
     * Sets or clears the op's mask bits inside an atomic update, so concurrent calls for different
     * ops do not lose each other's bits.
     */
    override fun updateInterest(interest: InterestOp, state: Boolean) {
        _interestedOps.update {
            if (state) {
                it or interest.mask
            } else {
                it and interest.mask.inv()
            }
        }
    }

    override fun getSelector(): ContinuationRegistry = continuations

    override fun close() {
        // The compare-and-set lets only the first close, or dispose, clear interests and resume
        // waiters; later calls do nothing.
        if (closed.compareAndSet(false, true)) {
            _interestedOps.value = 0
            val selector = getSelector()
            for (interest in InterestOp.all) {
                val continuation = selector.continuationFor(interest)
                continuation?.resumeWithException(ClosedChannelCancellationException())
            }
        }
    }

    override fun dispose() {
        close()
    }

    /**
     * Reports the current interest mask.
     */
    override val readyOps: Int get() = _interestedOps.value
    override fun isClosed(): Boolean = closed.get()
}
