/*
 * Builds the file-list rows in Compose. FileRow switches between a compact custom layout and a
 * ListItem, and FileDetailsRow adds a fixed size-and-date column. Both rows share
 * FileLeadingThumb, LocationLine and describeEntry for the thumbnail, location and subtitle. The
 * isSelected flag drives both the row's animated container color and the thumbnail's swap to a
 * check mark, so callers only flip that one flag. In both rows a tap calls the selection callback,
 * a long-press calls the open callback, and isLocked removes the options button. Density and
 * thumbnail size come from the composition locals LocalDenseRows and LocalThumbScale, not from
 * parameters.
 */
package unnamed

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Width of the trailing value column in [FileDetailsRow], so every row's size and date stack in
 *  one fixed right-edge band. */
val ValueColumnWidth = 92.dp

/**
 * The row used for a single entry. A tap calls [onSelectionToggle]; a long-press gives haptic
 * feedback and calls [onOpen]. The options button is hidden while [isLocked].
 *
 * When [secondary] is provided it is rendered under the subtitle as a [LocationLine].
 * Depending on [LocalDenseRows] the row is either a compact custom layout or a [ListItem].
 */
@Composable
fun FileRow(
    entry: FileEntry,
    isSelected: Boolean,
    isLocked: Boolean,
    onSelectionToggle: () -> Unit,
    onOpen: () -> Unit,
    onOptionsClick: () -> Unit,
    modifier: Modifier = Modifier,
    secondary: String? = null,
) {
    // The color animates between secondaryContainer and transparent, so a selection change fades
    // in instead of snapping. The Surface uses this animated value as its color, so an unselected
    // row shows whatever lies behind it.
    val containerColor by animateColorAsState(
        targetValue = if (isSelected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent,
        animationSpec = AppMotion.effects(),
        label = "rowContainer",
    )
    // The feedback function returned here is called first in the long-click handler, and onOpen
    // runs after it.
    val longPressFeedback = rememberLongClickFeedback()
    // This single remembered source is passed to both pressFeedback and combinedClickable, so
    // pressFeedback sees the same press interactions the clickable emits. Remembering it keeps the
    // same instance across recompositions.
    val interactionSource = remember { MutableInteractionSource() }

    // The clip comes before combinedClickable, so the indication drawn by the clickable stays
    // inside the row shape. The Surface shape matches the same AppShapes.row.
    Surface(
        modifier = modifier
            .pressFeedback(interactionSource, AppShapes.row)
            .clip(AppShapes.row)
            .combinedClickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                onLongClick = {
                    longPressFeedback()
                    onOpen()
                },
                onClick = onSelectionToggle,
            ),
        shape = AppShapes.row,
        color = containerColor,
    ) {
        // Both branches show the same name, badges, describeEntry subtitle and optional location
        // line. They differ in text styles, thumbnail size and the size of the options button.
        if (LocalDenseRows.current) {
            // Compact layout: thumb, name + subtitle (+ location), options button.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Spacing.medium, vertical = Spacing.small),
                horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The compact branch passes ThumbSizes.compact explicitly. The ListItem branch
                // relies on the default ThumbSizes.regular.
                FileLeadingThumb(entry, isSelected, ThumbSizes.compact)
                // weight(1f) gives the text column all the width left after the thumbnail and the
                // button. Long names therefore ellipsize instead of pushing the options button out
                // of the row.
                Column(modifier = Modifier.weight(1f)) {
                    // A name wraps to at most two lines and then ellipsizes at the end.
                    Text(
                        text = entry.name,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(Spacing.small),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The badges sit to the left of the subtitle on the same line, and the
                        // subtitle ellipsizes if the badges take up room.
                        EntryBadges(entry)
                        Text(
                            text = describeEntry(entry),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Only a null value skips the line. An empty string still draws a LocationLine
                    // that shows just the folder glyph, unlike FileDetailsRow, which also treats a
                    // blank value as absent.
                    if (secondary != null) {
                        LocationLine(secondary, MaterialTheme.typography.bodySmall)
                    }
                }
                // When locked, the button is left out of the layout entirely, so the text column
                // widens. Tap and long-press still work.
                if (!isLocked) {
                    // A 32dp button with an 18dp icon keeps the dense row shorter than the default
                    // IconButton would.
                    IconButton(onClick = onOptionsClick, modifier = Modifier.size(32.dp)) {
                        Icon(
                            imageVector = Icons.Default.MoreVert,
                            contentDescription = "More options for ${entry.name}",
                            modifier = Modifier.size(18.dp),
                        )
                    }
                }
            }
        } else {
            // The ListItem container is set to transparent so the Surface's animated selection
            // color shows through it.
            ListItem(
                headlineContent = {
                    Text(
                        text = entry.name,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                },
                supportingContent = {
                    Column {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(Spacing.small),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            EntryBadges(entry)
                            Text(
                                text = describeEntry(entry),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        if (secondary != null) {
                            // The location uses labelSmall here, while the compact branch uses
                            // bodySmall.
                            LocationLine(secondary, MaterialTheme.typography.labelSmall)
                        }
                    }
                },
                leadingContent = {
                    FileLeadingThumb(entry, isSelected)
                },
                trailingContent = {
                    if (!isLocked) {
                        IconButton(onClick = onOptionsClick) {
                            Icon(
                                imageVector = Icons.Default.MoreVert,
                                contentDescription = "More options for ${entry.name}",
                            )
                        }
                    }
                },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            )
        }
    }
}

/**
 * A detailed row: thumb, name over kind label (plus [secondary] when not blank), and a fixed-width
 * trailing column with size and date. A tap calls [onSelectionToggle]; a long-press calls [onOpen].
 */
@Composable
fun FileDetailsRow(
    entry: FileEntry,
    isSelected: Boolean,
    isLocked: Boolean,
    onSelectionToggle: () -> Unit,
    onOpen: () -> Unit,
    onOptionsClick: () -> Unit,
    modifier: Modifier = Modifier,
    secondary: String? = null,
) {
    // This uses the same selection color animation as FileRow, with its own animation label.
    val containerColor by animateColorAsState(
        targetValue = if (isSelected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent,
        animationSpec = AppMotion.effects(),
        label = "detailsRowContainer",
    )

    // Unlike FileRow, there is no pressFeedback and no haptic call: the long-press goes straight
    // to onOpen.
    Surface(
        modifier = modifier
            .clip(AppShapes.row)
            .combinedClickable(
                onLongClick = onOpen,
                onClick = onSelectionToggle,
            ),
        shape = AppShapes.row,
        color = containerColor,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.medium, vertical = Spacing.small),
            horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FileLeadingThumb(entry, isSelected, ThumbSizes.compact)
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = entry.name,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The label text is resolved from the resource id that kindLabelRes returns for
                // the entry.
                val kindLabel = stringResource(kindLabelRes(entry))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.small),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    EntryBadges(entry)
                    // If secondary is null, empty or whitespace, the kind label appears alone.
                    // Otherwise it is appended after a middle dot, for example "<kind label> ·
                    // Downloads".
                    Text(
                        text = if (!secondary.isNullOrBlank()) "$kindLabel · $secondary" else kindLabel,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // A fixed width with end alignment lines up the size and date against the same right
            // edge in every row, whatever the name length.
            Column(
                modifier = Modifier.width(ValueColumnWidth),
                horizontalAlignment = Alignment.End,
            ) {
                // formatFileSize is called on sizeBytes for every entry, directories included.
                // This differs from describeEntry, which shows a folder's size only when sizeBytes
                // is at least 0.
                Text(
                    text = FormatHelper.formatFileSize(entry.sizeBytes),
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge,
                )
                Text(
                    text = FormatHelper.formatDateTime(entry.lastModified),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The options button behaves as in FileRow: it is hidden while locked and sized at
            // 32dp with an 18dp icon.
            if (!isLocked) {
                IconButton(onClick = onOptionsClick, modifier = Modifier.size(32.dp)) {
                    Icon(
                        imageVector = Icons.Default.MoreVert,
                        contentDescription = "More options for ${entry.name}",
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
        }
    }
}

/**
 * The leading thumbnail. [size] is scaled by [LocalThumbScale]; the corner radius grows when
 * selected, and the thumbnail swaps to a check mark with a scale + fade transition.
 */
@Composable
fun FileLeadingThumb(
    entry: FileEntry,
    isSelected: Boolean,
    size: Dp = ThumbSizes.regular,
) {
    val thumbnailLoader = LocalThumbnailLoader.current
    // The base size is multiplied by the scale from LocalThumbScale. Every later size, and the
    // corner radius, is derived from this scaled value.
    val scaledSize = size * LocalThumbScale.current
    // Corner radius keeps its proportion to the regular thumb size.
    val cornerTarget = (if (isSelected) 18.dp else 12.dp) * (scaledSize / ThumbSizes.regular)
    // Dp divided by Dp gives a plain ratio. For example, a thumbnail at half of ThumbSizes.regular
    // targets 6dp corners unselected and 9dp selected, instead of 12dp and 18dp.
    val corner by animateDpAsState(
        targetValue = cornerTarget,
        animationSpec = AppMotion.spatial(),
        label = "leadingCorner",
    )
    // Both specs are created during composition and captured by the transitionSpec lambda. Each
    // one is shared by its enter and exit halves.
    val scaleSpec = AppMotion.spatial<Float>()
    val fadeSpec = AppMotion.effects<Float>()

    // The outer Box clips both the thumbnail and the check mark background to the animated corner.
    // The check mark's square background therefore takes the same rounded shape.
    Box(
        modifier = Modifier
            .size(scaledSize)
            .clip(RoundedCornerShape(corner)),
        contentAlignment = Alignment.Center,
    ) {
        // When isSelected changes, the incoming content scales and fades in while the outgoing
        // content scales and fades out at the same time, because the two are combined with
        // togetherWith.
        AnimatedContent(
            targetState = isSelected,
            transitionSpec = {
                (scaleIn(scaleSpec) + fadeIn(fadeSpec))
                    .togetherWith(scaleOut(scaleSpec) + fadeOut(fadeSpec))
            },
            label = "leadingContent",
        ) { selected ->
            if (selected) {
                Box(
                    modifier = Modifier
                        .size(scaledSize)
                        .background(MaterialTheme.colorScheme.primary),
                    contentAlignment = Alignment.Center,
                ) {
                    // The check icon is 45% of the thumbnail size, so a 40dp thumbnail gets an
                    // 18dp icon.
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = "Selected",
                        modifier = Modifier.size(scaledSize * 0.45f),
                        tint = MaterialTheme.colorScheme.onPrimary,
                    )
                }
            } else {
                // The loader read from LocalThumbnailLoader at the top of the function is passed
                // in here. The thumbnail is sized to match the check-mark box, so swapping between
                // them does not change the layout.
                FileThumbnail(entry, thumbnailLoader, Modifier.size(scaledSize))
            }
        }
    }
}

/** A single line with a folder glyph and the entry's location, ellipsized in the middle. */
@Composable
fun LocationLine(text: String, style: TextStyle) {
    // The 14dp glyph and the text are vertically centered, so the glyph lines up with any of the
    // text styles the callers pass.
    Row(
        horizontalArrangement = Arrangement.spacedBy(Spacing.extraSmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Default.Folder,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        // Middle ellipsis keeps both the start and the end of a long location visible, dropping
        // characters from the center.
        Text(
            text = text,
            color = MaterialTheme.colorScheme.primary,
            overflow = TextOverflow.MiddleEllipsis,
            maxLines = 1,
            style = style,
        )
    }
}

/**
 * Subtitle for an entry: item count (and size when known) for folders, "Folder" when the count
 * is unknown, and size · date for files.
 */
fun describeEntry(entry: FileEntry): String {
    // For a directory, a null childCount falls through both lets to "Folder", and a negative
    // sizeBytes leaves the count alone. For example, a count of 1 with size -1 gives "1 item", and
    // a count of 3 with a known size gives "3 items · <formatted size>". Files always get size ·
    // date.
    return if (entry.isDirectory) {
          entry.childCount
            ?.let { if (it == 1) "1 item" else "$it items" }
            ?.let {
                // A size of 0 counts as known and is shown. Only negative values are left out.
                if (entry.sizeBytes >= 0L) "$it · ${FormatHelper.formatFileSize(entry.sizeBytes)}"
                else it
            }
            ?: "Folder"
    } else {
        "${FormatHelper.formatFileSize(entry.sizeBytes)} · ${FormatHelper.formatDateTime(entry.lastModified)}"
    }
}
