/*
 * Keeps an integer scroll position in Compose snapshot state and implements ScrollableState by
 * delegating to an inner ScrollableState, which sends every delta to consumeScrollDelta. That
 * function clamps the position to 0..maxValue and carries fractional pixels between calls, so
 * scroll, dispatchRawDelta and animateScrollTo all move the position along the same path. Setting
 * maxValue also pulls an out-of-range position down. The canScroll flags are derived from the
 * position and the maximum, so readers are notified only when a flag flips.
 */
package unnamed

import androidx.compose.foundation.MutatePriority

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.util.fastRoundToInt

class ScrollState(initial: Int) : ScrollableState {
    /**
     * The Saver stores only the position. After restore, the maximum is back at Int.MAX_VALUE and
     * the fractional remainder is zero.
     */
    companion object {
        /**
         * The default [Saver] implementation for [ScrollState].
         */
        val Saver: Saver<ScrollState, *> = Saver(
            save = { it.value },
            restore = { ScrollState(it) }
        )
    }

    /**
     * Every delta from scroll or dispatchRawDelta lands in consumeScrollDelta, whose return value
     * is the amount reported as consumed.
     */
    private val scrollableState = ScrollableState { consumeScrollDelta(it) }

    private var _value by mutableIntStateOf(initial)

    /**
     * It starts at Int.MAX_VALUE, so forward scrolling is effectively unbounded until a maximum is
     * set.
     */
    private val _maxValueState = mutableIntStateOf(Int.MAX_VALUE)

    private val _minValueState = mutableIntStateOf(0)

    /**
     * derivedStateOf notifies readers only when the boolean changes, not on every position change.
     */
    private val canScrollForwardState = derivedStateOf { value < maxValue }

    private val canScrollBackwardState = derivedStateOf { value > 0 }

    /**
     * The sub-pixel remainder is a plain field, not snapshot state, and lies within -0.5..0.5
     * after each consume.
     */
    private var pendingScrollDelta = 0f

    val interactionSource: MutableInteractionSource = MutableInteractionSource()

    /**
     * Current scroll position.
     */
    var value: Int
        get() = _value
        set(value) {
            _value = value
        }

    var maxValue: Int
        get() = _maxValueState.intValue
        set(maxValue) {
            _maxValueState.intValue = maxValue
            // Clamp the position without registering a state read.
            Snapshot.withoutReadObservation {
                if (value > maxValue) {
                    _value = maxValue
                }
            }
        }

    fun setMinValue(value: Int) {
        _minValueState.intValue = value
    }

    private var _pendingJumpValue by mutableIntStateOf(0)

    fun jumpTo(value: Int) {
        _pendingJumpValue = value
    }

    override val isScrollInProgress: Boolean
        get() = scrollableState.isScrollInProgress

    /**
     * Animates the scroll position to [value] using [animationSpec].
     */
    suspend fun animateScrollTo(
        value: Int,
        animationSpec: AnimationSpec<Float>
    ) {
        // animateScrollBy scrolls through scroll(), so each animation step passes through
        // consumeScrollDelta and stops at the bounds.
        animateScrollBy((value - this.value).toFloat(), animationSpec)
    }

    /**
     * The priority handling and isScrollInProgress both come from the inner state.
     */
    override suspend fun scroll(
        scrollPriority: MutatePriority,
        block: suspend ScrollScope.() -> Unit
    ) = scrollableState.scroll(scrollPriority, block)

    override fun dispatchRawDelta(delta: Float): Float {
        return scrollableState.dispatchRawDelta(delta)
    }

    override val canScrollForward: Boolean
        get() = canScrollForwardState.value

    override val canScrollBackward: Boolean
        get() = canScrollBackwardState.value

    /**
     * Moves the position by [delta] within 0..[maxValue], carrying the fractional rest over.
     * Returns the consumed part when the position was clamped, else [delta].
     */
    private fun consumeScrollDelta(delta: Float): Float {
        // Example: value 10, max 100, remainder 0.3 and delta 2.5 give absolute 12.8, consumed
        // 2.8, value 13 and remainder -0.2, and 2.5 is returned.
        val absolute = (value + delta + pendingScrollDelta)
        val newValue = absolute.coerceIn(0f, maxValue.toFloat())
        // Only a clamp makes absolute differ from newValue.
        val changed = absolute != newValue
        val consumed = newValue - value
        val consumedInt = consumed.fastRoundToInt()
        value += consumedInt
        pendingScrollDelta = consumed - consumedInt
        // Clamped case: value 98, max 100 and delta 5 give 103, clamped to 100, so 2 is returned
        // and the caller sees 3 left unconsumed.
        return if (changed) consumed else delta
    }
}
