/*
 * Wraps another FrameClock, waiting on the Pauser's awaitResume before each withFrameNanos call is
 * passed upstream; pause and resume drive that Pauser.
 */
package unnamed

class PausableFrameClock(
    private val upstream: FrameClock
) : FrameClock {

    private val pauser = Pauser()

    fun pause() = pauser.pause()
    fun resume() = pauser.resume()

    override suspend fun <R> withFrameNanos(
        onFrame: (Long) -> R
    ): R {
        pauser.awaitResume()
        return upstream.withFrameNanos(onFrame)
    }
}
