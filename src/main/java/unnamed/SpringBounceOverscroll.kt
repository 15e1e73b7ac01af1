/*
 * Gives scrolling content a rubber-band overscroll: a raw offset is stored, shown through a tanh
 * curve that stays under maxTravelPx, and sprung back to zero. applyToScroll lets each delta first
 * unwind existing overscroll and then scroll the content, and on fling steps it adds the leftover
 * to the offset. applyToFling starts the spring-back. Both bump flingId, so only the newest
 * spring-back writes the offset.
 */
package unnamed

import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.foundation.OverscrollEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.unit.Velocity
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.sign
import kotlin.math.tanh
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal class SpringBounceOverscroll(
    private val maxTravelPx: Float,
) : OverscrollEffect {

    private val offsetState = mutableStateOf(Offset.Zero)

    // Bumped whenever a newer scroll or fling takes over, so older spring-back animations stop writing the offset.
    private var flingId = 0

    override val node: DelegatableNode = SpringBounceOverscrollNode(this)

    /**
     * The half-pixel cutoff matches the spring's visibility threshold.
     */
    override val isInProgress: Boolean
        get() = clampedOffset.x.absoluteValue > 0.5f || clampedOffset.y.absoluteValue > 0.5f

    val offset: Offset
        get() = offsetState.value

    /**
     * Each axis stays strictly inside plus or minus maxTravelPx, because tanh stays below 1.
     */
    val clampedOffset: Offset
        get() = Offset(
            x = dampenOffset(offsetState.value.x),
            y = dampenOffset(offsetState.value.y),
        )

    override suspend fun applyToFling(velocity: Velocity, performFling: suspend (Velocity) -> Velocity) {
        // With overscroll already showing, the spring-back and the fling run together, and the
        // spring starts with the full velocity.
        if (offsetState.value != Offset.Zero) {
            val myId = ++flingId
            coroutineScope {
                launch {
                    val consumed = performFling(velocity)
                    // Fling steps may have taken over from the spring-back; settle whatever is left.
                    if (flingId != myId && offsetState.value != Offset.Zero) {
                        val remaining = velocity - consumed
                        // The fresh id stops the first spring-back from writing.
                        animateSpringBack(Offset(remaining.x, remaining.y), ++flingId)
                    }
                }
                animateSpringBack(Offset(velocity.x, velocity.y), myId)
            }
        } else {
            // Otherwise the fling runs first, and only the velocity it leaves unused, for example
            // 300 of 1200 px/s, seeds the spring.
            val consumed = performFling(velocity)
            val remaining = velocity - consumed
            val myId = ++flingId
            animateSpringBack(Offset(remaining.x, remaining.y), myId)
        }
    }

    override fun applyToScroll(
        delta: Offset,
        source: NestedScrollSource,
        performScroll: (Offset) -> Offset,
    ): Offset {
        // Each fling-source step claims flingId, so a running spring-back stops writing.
        val isFling = source == NestedScrollSource.SideEffect
        if (isFling) flingId++

        val overscrollDelta = Offset(
            computeOverscrollDelta(offsetState.value.x, delta.x),
            computeOverscrollDelta(offsetState.value.y, delta.y),
        )

        if (overscrollDelta != Offset.Zero) {
            setOffset(offsetState.value + overscrollDelta)
            if (!isFling) flingId++
        }

        // Only the part of the delta not spent unwinding reaches the content.
        val afterOverscroll = delta - overscrollDelta
        val scrollConsumed = performScroll(afterOverscroll)
        val remaining = afterOverscroll - scrollConsumed

        // Leftovers from a drag are dropped, and only fling leftovers grow the overscroll.
        if (isFling && remaining != Offset.Zero) {
            setOffset(offsetState.value + remaining)
        }

        // A fling step reports the whole delta as consumed, because its leftover went into the
        // offset.
        return if (isFling) delta else overscrollDelta + scrollConsumed
    }

    // Part of [delta] that pulls the current overscroll back toward zero, never past it.
    fun computeOverscrollDelta(current: Float, delta: Float): Float = when {
        // With current 30, a delta of -10 gives -10, a delta of -50 gives -30, and a delta of +10
        // gives 0, which is left for the content.
        current == 0f -> 0f
        delta == 0f -> 0f
        sign(current) == sign(delta) -> 0f
        abs(delta) >= abs(current) -> -current
        else -> delta
    }

    /**
     * With maxTravelPx 100, a raw offset of 100 shows as about 76 and 300 as about 99.5; a
     * maxTravelPx of zero or less hides overscroll.
     */
    fun dampenOffset(raw: Float): Float =
        if (maxTravelPx <= 0f) 0f else maxTravelPx * tanh(raw / maxTravelPx)

    fun setOffset(o: Offset) { offsetState.value = o }

    /**
     * A damping ratio of 0.72 is below 1, so the offset may overshoot zero slightly. A superseded
     * animation keeps running but stops writing the offset.
     */
    suspend fun animateSpringBack(initialVelocity: Offset, mine: Int) {
        animate(
            typeConverter = Offset.VectorConverter,
            initialValue = offset,
            targetValue = Offset.Zero,
            initialVelocity = initialVelocity,
            animationSpec = spring(
                dampingRatio = 0.72f,
                stiffness = 400f,
                visibilityThreshold = Offset(0.5f, 0.5f),
            ),
            block = { value, _ -> if (flingId == mine) setOffset(value) },
        )
    }
}
