package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.material3.pulltorefresh.pullToRefresh
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

private val PullOffset = 88.dp
private val IndicatorSize = 48.dp
private val IndicatorMargin = 28.dp

/**
 * Pull-to-refresh host: the content slides down with the pull and reveals a loading indicator
 * behind it.
 * @param refreshing True while the caller's refresh is running; the indicator is held until it
 * turns false (at most 15 seconds).
 * @param onRefresh Invoked once the pull is released past the threshold.
 * @param enabled Whether the pull gesture is active.
 * @param scale Whether the status-bar inset is added to the threshold and the indicator position.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun FyloPullToRefresh(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    scale: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    val state = rememberPullToRefreshState()

    // Set when the pull is released past the threshold, cleared once the refresh has settled.
    val isRefreshingNow = remember { mutableStateOf(value = false) }

    // Read through State so the running effect sees the latest values without restarting.
    val isRefreshingFlag = rememberUpdatedState(refreshing)
    val refreshAction = rememberUpdatedState(onRefresh)
    val thresholdFeedback = rememberPullThresholdFeedback()

    // After a release: fire onRefresh, then hold the indicator until the caller's `refreshing`
    // flag turns false again (capped at 15s).
    LaunchedEffect(isRefreshingNow.value) {
        if (!isRefreshingNow.value) return@LaunchedEffect
        refreshAction.value()
        // If the caller has not raised `refreshing` yet, the wait below would end at once; this
        // delay also keeps the indicator up for at least 700 ms.
        delay(700)
        withTimeoutOrNull(15_000) {
            // Returns immediately when the flag is already false.
            snapshotFlow { isRefreshingFlag.value }.first { flag -> !flag }
        }
        // Timed out or caught false; either way settle.
        isRefreshingNow.value = false
    }

    // Feedback each time the pull crosses the threshold, unless a refresh is already running.
    LaunchedEffect(state) {
        snapshotFlow { state.distanceFraction >= 1f }
            .distinctUntilChanged()
            .drop(1)
            .collect { crossed ->
                if (crossed && !isRefreshingNow.value) {
                    thresholdFeedback()
                }
            }
    }

    val density = LocalDensity.current
    val statusBarTop = if (scale) {
        WindowInsets.statusBars.getTop(density).toFloat()
    } else {
        0f
    }
    val threshold = PullOffset + with(density) { statusBarTop.toDp() }
    val maxPx = with(density) { threshold.toPx() }
    val indicatorMarginPx = with(density) { IndicatorMargin.toPx() }
    val indicatorSizePx = with(density) { IndicatorSize.toPx() }
    val elevationPx = with(density) { 3.dp.toPx() }
    // Keyed on maxPx so a change in inset or density rebuilds the lambda.
    val pullDistance = remember(state, maxPx) { { scaledPullOffset(state, maxPx) } }
    // Recomposes only when visibility flips, not on every pull frame.
    val isIndicatorShown by remember { derivedStateOf { hasPullProgress(state) } }

    val backdropColor = MaterialTheme.colorScheme.surfaceVariant
    val contentBackground = MaterialTheme.colorScheme.background

    Box(modifier = modifier
        .pullToRefresh(
            isRefreshing = isRefreshingNow.value,
            state = state,
            enabled = enabled,
            threshold = threshold,
            onRefresh = { isRefreshingNow.value = true },
        )
        .clipToBounds()
        .drawBehind {
            // Fill the area uncovered by the sliding content, reaching under its rounded corners.
            val offset = pullDistance()
            if (offset > 0f) {
                drawRect(color = backdropColor, size = Size(size.width, offset + indicatorMarginPx))
            }
        }) {
        // ───── Indicator (drawn beneath the content) ───────────────────────────
        if (isIndicatorShown) {
            // Passed as a lambda so progress is read in the layer and draw phases and pulling does
            // not recompose.
            val progress = remember(state) { { clampedPullProgress(state) } }
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset {
                        // Centred in the uncovered area below the status-bar inset.
                        IntOffset(
                            x = 0,
                            y = (statusBarTop + (pullDistance() - statusBarTop).coerceAtLeast(0f) / 2f -
                                indicatorSizePx / 2f).roundToInt(),
                        )
                    }
                    .size(IndicatorSize)
                    .graphicsLayer { applyIndicatorScale(progress, this) },
                contentAlignment = Alignment.Center,
            ) {
                // Indeterminate while refreshing; otherwise it tracks pull progress.
                if (isRefreshingNow.value) {
                    LoadingIndicator(modifier = Modifier.size(IndicatorSize))
                } else {
                    LoadingIndicator(progress = progress, modifier = Modifier.size(IndicatorSize))
                }
            }
        }

        // ───── Content ───────────────────────────────────────────────────────────
        Box(modifier = Modifier
            .fillMaxSize()
            .graphicsLayer {
                val offset = pullDistance()
                translationY = offset
                if (offset > 0f) {
                    // Round the top corners and lift the content as it is pulled down.
                    val radius = indicatorMarginPx * min(1f, offset / (0.5f * maxPx))
                    shape = RoundedCornerShape(radius, radius, 0f, 0f)
                    clip = true
                    // Elevation reaches full 3.dp exactly at the threshold.
                    shadowElevation = elevationPx * min(1f, offset / maxPx)
                } else {
                    // At rest the content is neither clipped nor shadowed.
                    clip = false
                    shadowElevation = 0f
                }
            }
            .then(if (isIndicatorShown) Modifier.background(contentBackground) else Modifier)) {
            content()
        }
    } // Box
}

private fun hasPullProgress(state: PullToRefreshState): Boolean {
    return state.distanceFraction > 0f
}

private fun clampedPullProgress(state: PullToRefreshState): Float {
    return state.distanceFraction.coerceIn(0f, 1f)
}

/**
 * Pull distance in pixels: linear up to the threshold, then half speed for at most another
 * half threshold.
 */
private fun scaledPullOffset(state: PullToRefreshState, maxPx: Float): Float {
    val dy = state.distanceFraction.coerceAtLeast(0f)
    // Example with maxPx = 200: a fraction of 0.5 gives 100, 1.6 gives 200 × 1.3 = 260, and
    // anything from 2 upward stays at the 300 cap.
    return if (dy <= 1f) dy * maxPx else maxPx * (1f + min((dy - 1f) * .5f, .5f))
}

private fun applyIndicatorScale(grip: () -> Float, graphicsLayer: GraphicsLayerScope) {
    val g = grip()
    // Fades in over the first part of the pull and grows from 55% to full size.
    graphicsLayer.alpha = (1.6f * g).coerceIn(0f, 1f)
    val s = 0.55f + 0.45f * g
    graphicsLayer.scaleX = s
    graphicsLayer.scaleY = s
}
