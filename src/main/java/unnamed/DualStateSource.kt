/*
 * Declares a primary and a secondary pair, each pairing a state flow with an event stream.
 */
package unnamed

import kotlinx.coroutines.flow.SafeFlow

interface DualStateSource {
    fun primaryState(): SafeFlow

    fun secondaryState(): SafeFlow

    fun primaryEvent(): EventStream

    fun secondaryEvent(): EventStream

    companion object
}
