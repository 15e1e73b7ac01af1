/*
 * Adds socket helpers. One suspends until a y2 closes. The others create ByteChannels and attach
 * them to a socket for reading or writing.
 */
package unnamed

import io.ktor.utils.io.ByteChannel
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel
import kotlinx.coroutines.InternalCoroutinesApi

@OptIn(InternalCoroutinesApi::class)
suspend fun y2.awaitClosed() {
    // Joins the result of t1() and, if that ended cancelled, rethrows its cancellation exception
    // instead of returning normally.
    t1().join()
    if (t1().isCancelled) throw t1().getCancellationException()
}

public fun ReadableSocket.createWriteChannel(): ByteReadChannel {
    // With false, the channel does not auto-flush.
    val channel = ByteChannel(false)
    attachReadChannel(channel)
    return channel
}

public fun WritableSocket.createWriteChannelAutoFlush(autoFlush: Boolean = false): ByteWriteChannel {
    val channel = ByteChannel(autoFlush)
    attachWriteChannel(channel)
    return channel
}
