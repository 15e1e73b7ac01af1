/*
 * Measures time from this object's first use: each reading subtracts startNanos from
 * System.nanoTime(), so 1500 minus 1000 gives 500 ns.
 */
package unnamed

import kotlin.time.DurationUnit

object MonotonicTimeSource : nsj {
    private val startNanos = System.nanoTime()

    override fun a(): fsj = nsj.a.f(currentMark())

    fun durationBetween(one: Long, another: Long): Long = hfb.d(one, another, DurationUnit.NANOSECONDS)

    fun elapsedSince(timeMark: Long): Long = hfb.b(nanoTimeSinceStart(), timeMark, DurationUnit.NANOSECONDS)

    fun currentMark(): Long = nsj.a.i(nanoTimeSinceStart())

    fun nanoTimeSinceStart(): Long = System.nanoTime() - startNanos

    override fun toString(): String = "TimeSource(System.nanoTime())"
}
