/*
 * Picks one of three containers: a plain Box, a pull-to-refresh box that draws no indicator, or
 * the standard Material 3 PullToRefreshBox. The content is passed through unchanged in every case.
 */
package unnamed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Pull-to-refresh around [content]; with [enabled] false a pull does nothing. */
@Composable
fun RefreshableBox(
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    showIndicator: Boolean = true,
    content: @Composable BoxScope.() -> Unit,
) {
    if (!enabled) {
        // A plain Box has no pull handling, so `onRefresh` can never fire and `isRefreshing` is
        // ignored.
        Box(modifier, content = content)
    } else if (!showIndicator) {
        // The empty indicator keeps the pull gesture and `onRefresh` but draws nothing.
        PullToRefreshBox(isRefreshing, onRefresh, modifier, indicator = {}, content = content)
    } else {
        PullToRefreshBox(isRefreshing, onRefresh, modifier, content = content)
    }
}
