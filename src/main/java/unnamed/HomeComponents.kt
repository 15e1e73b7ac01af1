/*
 * Builds the Compose pieces of a home screen: a storage-access banner, tool tiles gathered four to
 * a row in a card, list tiles with an icon, label and description, and two horizontal carousels
 * for recent files and for file categories. Each function takes its data and click callbacks from
 * the caller and only reports clicks back up. None of them keeps any state except the carousel
 * state each carousel remembers. Shapes come from AppShapes and gaps from NotebookSpacing, so
 * every piece uses the same corners and spacing. HomeToolsCard is the only function here that
 * composes another, laying out HomeToolTile rows.
 */
package unnamed

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.FolderOff
import androidx.compose.material3.FilledTonalButton
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.carousel.HorizontalMultiBrowseCarousel
import androidx.compose.material3.carousel.rememberCarouselState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The banner fills whatever width the caller gives it. The Surface and Row take no click handler,
 * so tapping the icon or text does nothing.
 */
@Composable
fun PermissionBanner(onClick: () -> Unit, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = AppShapes.tile,
        color = MaterialTheme.colorScheme.tertiaryContainer,
        contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
    ) {
        Row(
            modifier = Modifier.padding(NotebookSpacing.large),
            horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has a null contentDescription, so accessibility services skip it and read
            // only the two texts.
            Icon(Icons.Filled.FolderOff, contentDescription = null)
            // Weight 1f gives the text column the width left after the icon and the trailing
            // action, so long body text wraps instead of pushing the action off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text("Storage access needed", style = MaterialTheme.typography.titleSmall)
                Text(
                    "Enable All files access to browse and manage everything on your device.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // onClick is handed only to this call, which is what makes the trailing element the
            // banner's single point of interaction.
            FilledTonalButton(onClick = onClick) {
                Text("Grant access")
            }
        }
    }
}

@Composable
fun HomeToolTile(tool: Tool, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Modifier order matters here. Clip comes before clickable, so the ripple stays inside the
    // tile shape. Padding comes after clickable, so the padded margin around the icon and label is
    // also tappable.
    Column(
        modifier = modifier
            .clip(AppShapes.tile)
            .clickable(onClick = onClick)
            .padding(horizontal = NotebookSpacing.extraSmall, vertical = NotebookSpacing.small),
        verticalArrangement = Arrangement.spacedBy(NotebookSpacing.extraSmall),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The Box has no size of its own, so it wraps the 44 dp icon surface, and the badge
        // aligned TopEnd lands on that surface's corner.
        Box {
            Surface(
                shape = AppShapes.icon,
                color = MaterialTheme.colorScheme.secondaryContainer,
                contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
            ) {
                Box(modifier = Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                    Icon(tool.icon, contentDescription = null, modifier = Modifier.size(22.dp))
                }
            }
            // Small marker in the icon's top end corner for tools that carry a badge.
            if (tool.hasBadge) {
                Surface(
                    modifier = Modifier.align(Alignment.TopEnd),
                    shape = AppShapes.icon,
                    color = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                ) {
                    // The Spacer alone gives the badge its 8 dp size; the Surface around it wraps
                    // its content.
                    Spacer(Modifier.size(8.dp))
                }
            }
        }
        // stringResource resolves labelRes in the current locale. Labels longer than two lines are
        // cut with an ellipsis so tiles in one row keep similar heights.
        Text(
            text = stringResource(tool.labelRes),
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

@Composable
fun HomeListTile(
    icon: ImageVector,
    label: String,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = AppShapes.tile,
    iconShape: Shape = AppShapes.icon,
) {
    // Clip comes before background, so the fill follows the given shape. Clickable comes after
    // both, so the ripple is clipped too. Padding comes last, so the whole tile, padding included,
    // responds to taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceContainerLow)
            .clickable(onClick = onClick)
            .padding(horizontal = NotebookSpacing.medium, vertical = NotebookSpacing.medium),
        horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon box is a fixed 44 dp square, clipped to iconShape before its background is
        // drawn. The same order keeps the tinted square inside the shape.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(iconShape)
                .background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimaryContainer)
        }
        // Weight 1f lets the label and description take the remaining width, keeping the trailing
        // icon at the row's end however long the text is.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                label,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The trailing icon uses the same colour as the description, so it reads as secondary to
        // the label.
        Icon(Icons.Filled.ChevronRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecentsCarousel(items: List<FileEntry>, onRecent: (FileEntry) -> Unit, modifier: Modifier = Modifier) {
    // The item-count lambda reads items.size, and the content lambda indexes items with the index
    // the carousel passes. The list and the count therefore must describe the same items.
    val carouselState = rememberCarouselState { items.size }
    // The carousel sizes items around the 150 dp preferred width and shrinks the ones near its
    // edges. The Box below stays 150 dp wide, and maskClip trims it to whatever size the carousel
    // currently gives that item.
    HorizontalMultiBrowseCarousel(
        state = carouselState,
        preferredItemWidth = 150.dp,
        modifier = modifier.fillMaxWidth().height(170.dp),
        itemSpacing = NotebookSpacing.small,
    ) { index ->
        val item = items[index]
        // The category's colour at 18% alpha becomes the card's background tint.
        val accent = categoryColor(item.category)
        Box(
            modifier = Modifier
                .width(150.dp)
                .height(170.dp)
                .maskClip(AppShapes.tile)
                .background(accent.copy(alpha = 0.18f))
                .clickable { onRecent(item) },
        ) {
            // It is drawn first in the Box, so the gradient and file name that follow are layered
            // on top of it.
            FileIconContent(item, LocalFolderIconStyle.current, Modifier.fillMaxSize(), 44.dp, 64.dp)
            // Darkens the bottom of the card so the white file name stays readable.
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(64.dp)
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.55f)))),
            )
            // White text at the bottom start relies on the dark gradient drawn just before it.
            Text(
                text = item.name,
                modifier = Modifier.align(Alignment.BottomStart).padding(NotebookSpacing.small),
                color = Color.White,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CategoriesCarousel(
    categories: List<CategoryItem>,
    categoryCounts: Map<FileCategory, Int>,
    onCategory: (CategoryItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Same pattern as RecentsCarousel. The count lambda and the index lookup both use categories,
    // so the two stay in step.
    val carouselState = rememberCarouselState { categories.size }
    HorizontalMultiBrowseCarousel(
        state = carouselState,
        preferredItemWidth = 116.dp,
        modifier = modifier.fillMaxWidth().height(128.dp),
        itemSpacing = NotebookSpacing.small,
    ) { index ->
        val category = categories[index]
        val accent = categoryColor(category.category)
        // The lookup is null when categoryCounts has no entry for the category. That case shows an
        // em dash, so an unknown count looks different from a known zero. For example, with counts
        // holding only 12 for one category, that card reads "12 items" and every other card shows
        // the dash.
        val count = categoryCounts[category.category]
        Box(
            modifier = Modifier
                .width(116.dp)
                .height(128.dp)
                .maskClip(AppShapes.tile)
                .background(accent.copy(alpha = 0.18f))
                .clickable { onCategory(category) },
            contentAlignment = Alignment.Center,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(NotebookSpacing.tiny),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The icon is tinted with the full-strength accent, while the card behind it uses
                // the same colour at 18% alpha.
                Icon(
                    categoryIcon(category.category),
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                    tint = accent,
                )
                Text(
                    category.label,
                    color = MaterialTheme.colorScheme.onSurface,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge,
                )
                Text(
                    if (count != null) "$count items" else "\u2014",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

@Composable
fun HomeToolsCard(tools: List<Tool>, onTool: (Tool) -> Unit, modifier: Modifier = Modifier) {
    // An empty list gets a card with the same shape and colour holding a short message in place of
    // an empty grid.
    if (tools.isEmpty()) {
        Surface(
            modifier = modifier.fillMaxWidth(),
            shape = AppShapes.card,
            color = MaterialTheme.colorScheme.surfaceContainerLow,
        ) {
            Text("No tools available", modifier = Modifier.padding(NotebookSpacing.medium))
        }
        // Returning here skips the grid; without it, the empty case would draw a second, empty
        // card below the message.
        return
    }
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = AppShapes.card,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(
            modifier = Modifier.padding(NotebookSpacing.medium),
            verticalArrangement = Arrangement.spacedBy(NotebookSpacing.small),
        ) {
            // chunked(4) splits tools into rows of at most four. For example, 10 tools become rows
            // of 4, 4 and 2.
            tools.chunked(4).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.small)) {
                    // Each tile gets weight 1f, so tiles share the row width equally. The key for
                    // the click callback is each tile's own tool.
                    row.forEach { tool ->
                        HomeToolTile(tool, { onTool(tool) }, Modifier.weight(1f))
                    }
                    // Fills a short last row so every tile keeps the same width.
                    repeat(4 - row.size) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}
