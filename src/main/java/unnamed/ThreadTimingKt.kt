package unnamed

import kotlin.time.Clock

/**
 * The clock is bound to the thread that calls this, not to later readers.
 */
public fun createClock(): Clock = ThreadClock(Thread.currentThread())

/** Returns the current thread's time budget, or [Long.MAX_VALUE] when it has no clock. */
public fun getTimeBudget(): Long = CurrentClock.currentOrNull()?.timeBudget() ?: Long.MAX_VALUE
