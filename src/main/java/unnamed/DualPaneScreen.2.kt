/*
 * Compose pieces for a two-pane screen: a horizontally scrolling tab strip for each pane, a
 * draggable divider between the panes, and small state helpers. The strip reads the tabs and the
 * active index from PaneState and reports selection, close and new-tab requests through callbacks,
 * by index. DividerHandle changes no state itself: it hands raw drag deltas and double taps to its
 * caller. PaneLoad captures the tab id, path and sort settings from a PaneState, and the three
 * trailing functions forward to setters defined elsewhere.
 */
package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

/**
 * Side length of the trailing add-tab button.
 */
val ItemSize: Dp = 40.dp
/**
 * Thickness of the divider's touch strip, far wider than its 1dp visible line.
 */
val PaddingMedium: Dp = 16.dp
val SmallSpacing: Dp = 20.dp

/**
 * Returns SmallSpacing, so the inset is 20dp.
 */
fun getDividerInset(): Dp = SmallSpacing

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun PaneTabStrip(
    state: PaneState,
    onSelectTab: (Int) -> Unit,
    onCloseTab: (Int) -> Unit,
    onNewTab: () -> Unit,
) {
    // With 3 tabs and activeTab 1, only index 1 passes true as PaneTabTitle's first argument; with
    // a single tab no index does.
    val closable = state.tabs.size > 1
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = NotebookSpacing.small, vertical = NotebookSpacing.small),
        horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Selection compares each index with activeTab, so an out-of-range activeTab leaves no tab
        // highlighted.
        state.tabs.forEachIndexed { i, title ->
            val selected = i == state.activeTab
            // The selected tab gets a primaryContainer fill and the others stay transparent, so
            // only the colours mark which tab is active.
            Surface(
                onClick = { onSelectTab(i) },
                shape = CircleShape,
                color = if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
                contentColor = if (selected) {
                    MaterialTheme.colorScheme.onPrimaryContainer
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
            ) {
                PaneTabTitle(closable && selected, title, onCloseTab, i)
            }
        }
        // Trailing add-tab button.
        IconButton(
            onClick = onNewTab,
            shapes = IconButtonDefaults.shapes(),
            modifier = Modifier
                .size(ItemSize),
        ) {
            Icon(Icons.Filled.Add, contentDescription = null)
        }
    }
}

/**
 * When horizontal is true it draws a vertical 1dp line and reports horizontal drag deltas in
 * pixels; when false it draws a horizontal line and reports vertical ones.
 */
@Composable
private fun DividerHandle(
    horizontal: Boolean,
    onDrag: (Float) -> Unit,
    onDoubleTap: () -> Unit,
) {
    val grip = MaterialTheme.colorScheme.outline
    // One modifier chain serves both orientations, so drag, double-tap and the accessibility label
    // work the same way in each.
    val description = stringResource(StringIds.dividerHandle)
    // Touch area: drag to resize, double-tap, and accessibility label.
    val handleModifier = Modifier
        .draggable(
            state = rememberDraggableState { delta -> onDrag(delta) },
            orientation = if (horizontal) Orientation.Horizontal else Orientation.Vertical,
        )
        .pointerInput(Unit) {
            detectTapGestures(onDoubleTap = { onDoubleTap() })
        }
        .semantics { contentDescription = description }
    // The thin line uses outlineVariant and the grip uses outline, so the grip stands out against
    // the line.
    val line = MaterialTheme.colorScheme.outlineVariant
    if (horizontal) {
        // zIndex(1f) draws this box above its siblings, so the touch strip that spills past the
        // 1dp line lies on top of the neighbouring panes.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .width(1.dp)
                .zIndex(1f)
                .background(line),
            contentAlignment = Alignment.Center,
        ) {
            // requiredWidth lets the 16dp strip overflow the 1dp parent, centred on it, which
            // widens the touch area without widening the layout.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .requiredWidth(PaddingMedium)
                    .then(handleModifier),
                contentAlignment = Alignment.Center,
            ) {
                // Visible grip.
                Box(
                    modifier = Modifier
                        .width(4.dp)
                        .fillMaxHeight(0.12f)
                        .clip(CircleShape)
                        .background(grip),
                )
            }
        }
    } else {
        // Mirrors the horizontal case: a 1dp-high line with a 16dp-high touch strip and a 4dp grip
        // that spans 12% of the width.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .zIndex(1f)
                .background(line),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .requiredHeight(PaddingMedium)
                    .then(handleModifier),
                contentAlignment = Alignment.Center,
            ) {
                // Visible grip.
                Box(
                    modifier = Modifier
                        .height(4.dp)
                        .fillMaxWidth(0.12f)
                        .clip(CircleShape)
                        .background(grip),
                )
            }
        }
    }
}

/**
 * As a data class, two PaneLoad values are equal only when the tab id, path, sort and order all
 * match.
 */
private data class PaneLoad(
    val tabId: Long,
    val path: String,
    val sort: SortBy,
    val order: SortOrder,
)

private fun PaneState.asPaneLoad(): PaneLoad {
    /**
     * Reads tab once, so the id and the path come from the same tab object.
     */
    val tab = tab
    return PaneLoad(tab.id, tab.path, sortBy, sortOrder)
}

/**
 * Always passes false to setPaneFocused.
 */
internal fun clearFlag(a: MutableState<Boolean>) = setPaneFocused(a, false)

/**
 * Forwards the flag unchanged to setPaneVisible.
 */
internal fun setFlag(a: MutableState<Boolean>, v: Boolean) = setPaneVisible(a, v)

/**
 * Forwards the index-and-text pair, including null, to setIndexedTextState.
 */
internal fun setPair(a: MutableState<Pair<Int, String>?>, v: Pair<Int, String>?) =
    setIndexedTextState(a, v)
