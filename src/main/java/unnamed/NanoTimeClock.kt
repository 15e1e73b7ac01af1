/*
 * Implements NanoClock's nanoTime with System.nanoTime, a monotonic reading that is not tied to
 * wall-clock time.
 */
package unnamed

object NanoTimeClock : NanoClock() {
    override val nanoTime: Long
        get() = System.nanoTime()
}
