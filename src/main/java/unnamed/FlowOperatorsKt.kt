package unnamed

import androidx.compose.ui.input.key.Key

import coil3.decode.ImageSource
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Buffers flow emissions in a channel of the given [capacity] using the given [onBufferOverflow]
 * strategy.
 *
 * @param capacity a non-negative size, -2 (buffered) or -1 (conflated).
 * @param onBufferOverflow action on buffer overflow; a conflated capacity only allows
 * [SUSPEND][BufferOverflow.SUSPEND].
 */
public fun <T> Flow<T>.buffer(
    capacity: Int = -2,
    onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND,
): Flow<T> {
    // -2 and -1 are the only negative values accepted.
    require(capacity >= 0 || capacity == -2 || capacity == -1) {
        "Buffer size should be non-negative, BUFFERED, or CONFLATED, but was $capacity"
    }
    // Only SUSPEND is allowed with -1, because -1 itself selects DROP_OLDEST below.
    require(capacity != -1 || onBufferOverflow == BufferOverflow.SUSPEND) {
        "CONFLATED capacity cannot be used with non-default onBufferOverflow"
    }
    // desugar CONFLATED capacity to (0, DROP_OLDEST)
    val onBufferOverflow =
        if (capacity == -1) {
            BufferOverflow.DROP_OLDEST
        } else {
            onBufferOverflow
        }
    val capacity =
        if (capacity == -1) {
            0
        } else {
            capacity
        }
    // A ChannelFlow is fused with the new settings instead of being wrapped in another operator.
    return when (this) {
        is ChannelFlow -> fuse(capacity = capacity, onBufferOverflow = onBufferOverflow)
        else ->
            ChannelFlowOperator(
                this,
                capacity = capacity,
                onBufferOverflow = onBufferOverflow,
            )
    }
}

/**
 * Rejects any context holding an element under ImageSource.Key.
 */
internal fun ensureNoJobInContext(context: CoroutineContext) =
    require(context[ImageSource.Key] == null) { "Flow context cannot contain job in it. Had $context" }

/**
 * Conflates flow emissions; the same as `buffer(-1)`.
 */
public fun <T> Flow<T>.conflate(): Flow<T> = buffer(-1)

public fun <T> Flow<T>.flowOn(context: CoroutineContext): Flow<T> {
    // Checked before the empty-context shortcut, though an empty context always passes.
    ensureNoJobInContext(context)
    return when {
        // An empty context returns this flow unchanged.
        context == EmptyCoroutineContext -> this
        this is ChannelFlow -> fuse(context = context)
        else -> ChannelFlowOperator(this, context = context)
    }
}
