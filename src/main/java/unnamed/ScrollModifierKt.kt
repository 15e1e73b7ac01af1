package unnamed

import androidx.compose.foundation.OverscrollEffect

import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier

/**
 * Enables horizontal scrolling for the content of the scrollable layout.
 *
 * @param state state of the scroll
 * @param enabled whether scrolling is enabled
 * @param flingBehavior logic describing fling behavior when drag has finished with velocity, or
 * `null` for the default one.
 * @param reverseScrolling reverse the direction of scrolling
 */
fun Modifier.horizontalScroll(
    state: ScrollState,
    enabled: Boolean = true,
    flingBehavior: FlingBehavior? = null,
    reverseScrolling: Boolean = false
) = scrollModifier(state, reverseScrolling, flingBehavior, enabled, false, true)

/**
 * Enables vertical scrolling for the content of the scrollable layout.
 *
 * @param state state of the scroll
 * @param enabled whether scrolling is enabled
 * @param flingBehavior logic describing fling behavior when drag has finished with velocity, or
 * `null` for the default one.
 * @param reverseScrolling reverse the direction of scrolling
 */
fun Modifier.verticalScroll(
    state: ScrollState,
    enabled: Boolean = true,
    flingBehavior: FlingBehavior? = null,
    reverseScrolling: Boolean = false
) = scrollModifier(state, reverseScrolling, flingBehavior, enabled, true, true)

/**
 * Creates and remembers a [ScrollState] that is kept across saved instance state.
 *
 * @param initial initial scroll position
 */
@Composable
fun rememberScrollState(initial: Int = 0): ScrollState = rememberSaveable(saver = ScrollState.Saver) {
    // initial is only used on first composition; after a restore, the value saved through
    // ScrollState.Saver takes precedence.
    ScrollState(initial = initial)
}

/**
 * The public horizontalScroll and verticalScroll always pass useLocalOverscrollFactory = true, so
 * overscrollEffect only takes effect when a caller passes false.
 */
internal fun Modifier.scrollModifier(
    state: ScrollState,
    reverseScrolling: Boolean,
    flingBehavior: FlingBehavior?,
    isScrollable: Boolean,
    isVertical: Boolean,
    useLocalOverscrollFactory: Boolean,
    overscrollEffect: OverscrollEffect? = null
): Modifier {
    val orientation = if (isVertical) Orientation.Vertical else Orientation.Horizontal
    // Despite the name, this holds the whole scrollable modifier chain, which uses the state's own
    // interaction source.
    val overscroll = if (useLocalOverscrollFactory) {
        ScrollableModifiers.scrollableWithLocalOverscroll(
            this,
            state,
            orientation,
            isScrollable,
            reverseScrolling,
            flingBehavior,
            state.internalInteractionSource
        )

    } else {
        ScrollableModifiers.scrollable(
            this,
            state,
            orientation,
            overscrollEffect,
            isScrollable,
            reverseScrolling,
            flingBehavior,
            state.internalInteractionSource
        )

    }

    // Semantics get the same reverseScrolling and orientation as gesture handling, so the reported
    // scroll direction matches the drag direction.
    val semantics = ScrollSemanticsModifier(state, reverseScrolling, isVertical)


    // Chaining order puts semantics after the scrollable chain.
    return overscroll.then(semantics)
}
