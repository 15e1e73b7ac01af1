/*
 * Renders one file or folder as a grid tile: a square preview with an icon, an extension label and
 * optional PDF and selection badges, then the name and, for directories only, a summary line. The
 * selected state drives two animations, corner radius and ring opacity, and both feed the
 * preview's shape and border. Clicks and long clicks go through one combinedClickable that shares
 * its interaction source with the press feedback, and long clicks fire the feedback before the
 * caller's handler. tileSize turns the cell width into the icon size used inside the preview.
 */
package unnamed

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun FileGridTile(
    item: FileItem,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    cellWidth: Dp = GridDefaults.defaultCellWidth()
) {
    // Category-derived tile colour, used for the selection ring.
    val tileColor = item.category.categoryColor()
    // Selection animates the tile to a larger corner radius and fades in the outline ring.
    val cornerRadius by animateDpAsState(
        targetValue = if (selected && enabled) 12.dp else 6.dp,
        animationSpec = AppMotion.spatialSpec(),
        label = "tileCorner"
    )
    // The ring follows selected alone, so a tile that is selected but disabled still shows the
    // ring while keeping 6dp corners.
    val ringAlpha by animateFloatAsState(
        targetValue = if (selected) 1f else 0f,
        animationSpec = AppMotion.effectsSpec(),
        label = "tileRing"
    )
    // Rebuilt on each recomposition from the animated radius, so the preview's clip and border
    // follow every frame of the animation.
    val tileShape = RoundedCornerShape(cornerRadius)
    val longClickFeedback = rememberLongClickFeedback()
    // Remembered so the same source survives recomposition; pressFeedback and combinedClickable
    // share it and so react to the same presses.
    val interactionSource = remember { MutableInteractionSource() }
    // Long presses give feedback before calling onLongClick.
    val longClickWithFeedback = remember(longClickFeedback, onLongClick) {
        { longClickFeedback(); onLongClick() }
    }
    // Order matters here: clip comes before combinedClickable so the indication is clipped to
    // AppShapes.tile, and padding comes last so the whole padded area takes clicks. The outer
    // shape is fixed; only the preview uses the animated radius.
    Column(
        modifier = modifier
            .pressFeedback(interactionSource, AppShapes.tile)
            .clip(AppShapes.tile)
            .combinedClickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                enabled = enabled,
                onLongClick = longClickWithFeedback,
                onClick = onClick
            )
            .padding(Dimens.tileSpacing),
        verticalArrangement = Arrangement.spacedBy(Dimens.tileSpacing),
        horizontalAlignment = Alignment.Start
    ) {
        // fillMaxWidth plus aspectRatio(1f) makes the preview a square as wide as the column. When
        // the tile is unselected, the border is drawn at alpha 0 and is invisible.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                // Clip to the animated corner so the ring follows the radius.
                .clip(tileShape)
                .border(
                    width = 2.dp,
                    color = tileColor.copy(alpha = ringAlpha),
                    shape = tileShape
                ),
            contentAlignment = Alignment.Center
        ) {
            val iconScale = LocalIconScale.current
            // Icon size example: a 120dp cell gives 81.6dp, a 200dp cell clamps to 96dp and a 40dp
            // cell clamps to 36dp. iconScale multiplies the size after clamping, so the result can
            // fall outside that range.
            FileIconContent(
                file = item,
                folder = LocalFolderIconStyle.current,
                modifier = Modifier.fillMaxSize(),
                badgeSize = 40.dp * iconScale,
                iconSize = tileSize(cellWidth) * iconScale
            )
            // PDF files get a small error-coloured badge in the bottom-end corner; its icon has no
            // content description, so accessibility services treat it as decorative.
            if (item.category == FileCategory.PDF) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(Dimens.tileSpacing)
                        .size(22.dp)
                        .clip(AppShapes.pdfBadge)
                        .background(MaterialTheme.colorScheme.errorContainer),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Filled.PictureAsPdf,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = MaterialTheme.colorScheme.onErrorContainer
                    )
                }
            }
            // The extension comes from the file name and is drawn compact in the top-start corner
            // for every item.
            FileExtensionLabel(
                FileTypes.extensionOf(item.name),
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(Dimens.tileSpacing),
                compact = true
            )
            // The check badge depends on selected only, not on enabled; its "Selected" description
            // is what accessibility services announce.
            if (selected) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(Dimens.badgeInset)
                        .size(24.dp)
                        .clip(AppShapes.selectionBadge)
                        .background(MaterialTheme.colorScheme.primary),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Filled.Check,
                        contentDescription = "Selected",
                        modifier = Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.onPrimary
                    )
                }
            }
        }
        // Names wrap to two lines, then ellipsize.
        Text(
            text = item.name,
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        // Only directories get a second line from describeEntry, so file tiles have one text line
        // fewer.
        if (item.isDirectory) {
            Text(
                text = describeEntry(item),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}

/** Icon size responsive to cell width, clamped between 36dp and 96dp. */
fun tileSize(cellWidth: Dp): Dp = (cellWidth * 0.68f).coerceIn(36.dp, 96.dp)
