/*
 * Describes a closeable, disposable wrapper around a java.nio SelectableChannel whose select
 * interests can each be switched on or off.
 */
package unnamed

import coil3.request.Disposable
import io.ktor.network.selector.SelectInterest

import java.io.Closeable
import java.nio.channels.SelectableChannel

internal interface NioChannel : Closeable, Disposable {
    val selector: InterestSuspensions

    val channel: SelectableChannel

    val readyOps: Int

    val isClosed: Boolean

    fun updateInterest(interest: SelectInterest, state: Boolean)
}
