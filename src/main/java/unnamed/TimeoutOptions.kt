/*
 * Holds timeout settings, defaulting to 45 s initial, 5 s additional and 5 s idle, plus a time
 * source.
 */
package unnamed

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

data class TimeoutOptions(
    val initialTimeout: Duration = 45.seconds,
    val additionalTime: Duration = 5.seconds,
    val idleTimeout: Duration = 5.seconds,
    val timeSource: TimeProvider = TimeProvider.defaultSource(),
)
