/*
 * Shows a live, shrunken copy of the home screen inside a rounded card. LiveHomePreview gathers
 * app, volume and version data from the app container, builds the nav items and hands everything
 * to PreviewContent. PreviewContent sizes the card from the available width and derives a scale
 * factor from it. The scaledPreview modifier lays the home screen out at full screen size but
 * reports a scaled size and draws it scaled from the top-left corner. A clear overlay on top turns
 * drags into scrolls of the home grid, with each delta converted through the same scale.
 */
package unnamed

import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.rememberScrollableState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.roundToInt

/**
 * Measures the child at exactly width by height in pixels and reports a size multiplied by scale.
 * For example, 400dp at density 2 is 800px, and a scale of 0.5 reports 400px.
 */
fun scaledLayout(
    width: Dp,
    height: Dp,
    scale: Float,
    measureScope: MeasureScope,
    measurable: Measurable,
    constraints: Constraints
): MeasureResult {
    val rWidth = with(measureScope) { width.roundToPx() }
    val rHeight = with(measureScope) { height.roundToPx() }
    // Fixed constraints make the child lay out as if it filled a real screen, so its content wraps
    // as it would on the device.
    val placeable = measurable.measure(Constraints.fixed(rWidth, rHeight))
    val sWidth = (rWidth * scale).roundToInt()
    val sHeight = (rHeight * scale).roundToInt()
    // The smaller reported size means the parent reserves only the shrunken footprint, while
    // placeScaled draws the full-size content scaled to fit it.
    return measureScope.layout(
        width = sWidth,
        height = sHeight,
        placementBlock = { placeScaled(placeable, scale, this) })
}

/**
 * Miniature of the Home screen. It renders [homeScreen] with live state from the app container
 * at true screen coordinates and then uniformly scales it (Modifier.scaledPreview) to the card width.
 */
@Composable
fun LiveHomePreview(settings: SettingsState2, showPanel: Boolean, modifier: Modifier = Modifier) {
    val container = LocalAppContainer.current
    val configuration = LocalConfiguration.current
    // Minimums keep the virtual screen from getting too small; a 300dp-wide configuration is
    // treated as 320dp.
    val screenW = configuration.screenWidthDp.coerceAtLeast(320).dp
    val screenH = configuration.screenHeightDp.coerceAtLeast(480).dp
    // The initial values let the first frame render before either flow emits.
    val previewApps by container.photoSearch.appsFlow.collectAsStateWithLifecycle(initialValue = PreviewState())
    val volumes by container.usbMonitor.volumesFlow.collectAsStateWithLifecycle(
        initialValue = container.usbMonitor.currentVolumes
    )
    // The version label is read once and kept across recompositions.
    val versionLabel = remember { container.fileRepository.versionLabel }
    val gridState = rememberLazyGridState()
    val surface = MaterialTheme.colorScheme.surface
    // Each destination becomes a nav item with an empty click handler, and only HOME is shown as
    // selected.
    val navItems = HomeDestination.entries.map {
        NavItem(
            key = it.name,
            label = stringResource(it.labelRes),
            icon = it.icon,
            selected = it == HomeDestination.HOME
        ) { }
    }

    // BoxWithConstraints supplies the maxWidth that PreviewContent uses to size the card.
    BoxWithConstraints(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        PreviewContent(
            screenW,
            screenH,
            gridState,
            surface,
            settings,
            showPanel,
            versionLabel,
            previewApps,
            volumes,
            navItems
        )
    }
}

@Composable
private fun BoxWithConstraintsScope.PreviewContent(
    screenW: Dp,
    screenH: Dp,
    gridState: LazyGridState,
    surface: Color,
    settings: SettingsState2,
    showPanel: Boolean,
    versionLabel: String,
    previewApps: PreviewState,
    volumes: List<String>,
    navItems: List<NavItem>
) {
    // With a 360dp maxWidth, 0.52 gives 187.2dp, which lies inside the range; 500dp would give
    // 260dp and be clamped to 240dp.
    val targetWidth = (maxWidth * 0.52f).coerceIn(150.dp, 240.dp)
    // Card width divided by the virtual screen width, e.g. 187.2 / 400 = 0.468, so an 800dp-tall
    // screen becomes about 374dp.
    val scale = targetWidth / screenW
    val scaledHeight = screenH * scale
    // The corner radius tracks the card width at 11%, so corners keep their proportion at every
    // size.
    val shape = RoundedCornerShape(targetWidth * 0.11f)

    val scrollState = rememberScrollableState { delta -> dispatchScaledDelta(gridState, scale, delta) }
    val frameModifier = Modifier.width(targetWidth)
        .height(scaledHeight)
        .clip(shape)
        .border(1.dp, surface, shape)

    // Clips the full-size content to the rounded card and draws a 1dp border in the surface color.
    Box(modifier = frameModifier) {
        val homeSurface = Modifier.scaledPreview(screenW, screenH, scale).drawBehind {}
        Box(modifier = homeSurface) {
            // All callbacks are empty, so the miniature does nothing when tapped. When showPanel
            // is false, stats are not placed on top, and categories, sections and fonts fall back
            // to their defaults.
            homeScreen(
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                previewApps.apps.size,
                previewApps.apps,
                previewApps.title,
                versionLabel,
                {},
                {},
                {},
                settings.homeToolsCard,
                settings.showStorageStats,
                showPanel && settings.statsOnTop,
                settings.homeShortcuts,
                null,
                if (showPanel) settings.homeCategories else FileCategories2.defaultCategories(),
                if (showPanel) settings.homeSections else FileCategories2.defaultSections(),
                settings.compactSpacing,
                !settings.hideRecentFiles,
                if (showPanel) settings.greetingFont else HomeFontStyle.DEFAULT,
                if (showPanel) settings.titleFont else HomeFontStyle.DEFAULT,
                if (showPanel) settings.bodyFont else HomeFontStyle.DEFAULT,
                settings.showGreeting,
                FileCategories2.sortPicks(
                    settings.homeToolsCardTools,
                    volumes,
                    settings.homeToolsOrder
                ),
                null,
                gridState
            )

            // Mirror the real screen's nav bar pinned at the bottom edge.
            Box(modifier = Modifier.align(Alignment.BottomCenter)) {
                // Picks the same nav bar style that the floatingNavBar setting selects.
                if (settings.floatingNavBar) FloatingNavBar(items = navItems)
                else FadedNavBar(items = navItems)
            }
        }

        // Transparent overlay that turns vertical drags into scrolls of the scaled home grid.
        Box(modifier = Modifier.fillMaxSize().scrollable(scrollState, Orientation.Vertical, reverseDirection = true))
    }
}

/**
 * Wraps scaledLayout as a layout modifier so any composable can be shown at a virtual screen size.
 */
fun Modifier.scaledPreview(width: Dp, height: Dp, scale: Float) = this.layout { measurable, constraints ->
        scaledLayout(width, height, scale, this, measurable, constraints)
    }

/**
 * Scales both axes about the top-left origin, so the scaled drawing starts at the same corner as
 * the reduced box reported by scaledLayout.
 */
private fun placeScaled(
    placeable: Placeable,
    scale: Float,
    placementScope: Placeable.PlacementScope
) {
        placementScope.run {
            placeable.placeWithLayer(0, 0, 0f) {
                this.scaleX = scale
                this.scaleY = scale
                this.transformOrigin = TransformOrigin(0f, 0f)
            }
        }
    }

/** Converts a drag delta from preview space to the full-size grid and back. */
private fun dispatchScaledDelta(
    gridState: LazyGridState,
    scale: Float,
    delta: Float
): Float {
    // With scale 0.5, a 10px drag scrolls the grid 20px, and the 20px it consumes is reported back
    // as 10px in preview space.
    return gridState.dispatchRawDelta(delta / scale) * scale
}
