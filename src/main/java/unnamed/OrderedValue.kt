/*
 * Orders time marks by the sign of differenceTo(other) compared with Duration.ZERO.
 */
package unnamed

import kotlin.time.Duration
import kotlin.time.TimeMark

interface OrderedValue : TimeMark, Comparable<OrderedValue> {
    fun differenceTo(other: OrderedValue): Duration

    override operator fun compareTo(other: OrderedValue): Int = differenceTo(other).compareTo(Duration.ZERO)
}
