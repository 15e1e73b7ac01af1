/*
 * Adds one tappable tile per filter to a lazy list, each with a cropped thumbnail and a label. A
 * tile counts as selected when its filter equals state.selectedFilter, which drives the border,
 * text colour and accessibility state. A tap builds a copied EditState and passes it to onSelect,
 * so the caller decides whether to apply it.
 */
package unnamed

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Emits items only, and the enclosing lazy list does the scrolling. The enabled flag gates taps,
 * and a filter with no thumbnail entry shows only its background.
 */
fun LazyListScope.drawFilterItems(
    filters: List<PhotoFilter>,
    state: EditState,
    enabled: Boolean,
    onSelect: (EditState) -> Unit,
    thumbnails: Map<PhotoFilter, ImageBitmap>,
) {
    // If the same filter appears twice in the list, it gets two tiles, and both are marked
    // selected when it is the chosen filter.
    items(filters) { filter ->
                val selectedFilter = filter == state.selectedFilter
                // The label is resolved once and used for both the visible text and the semantics
                // description.
                val filterLabel = stringResource(filter.labelRes)
                // A missing map entry yields null, and the box below is then left empty.
                val thumbnail = thumbnails[filter]
                // The tile is 72dp wide around a 64dp thumbnail. Clip comes before clickable so
                // the press indication stays inside the card shape.
                Column(
                    modifier = Modifier
                        .width(72.dp)
                        .clip(EditorShapes.card)
                        .clickable(enabled = enabled, role = Role.Tab) {
                            // Re-selecting the current filter keeps its scale, a new filter starts at full strength
                            onSelect(
                                state.copy(
                                    selectedFilter = filter,
                                    scale = if (selectedFilter) state.scale else 1f,
                                ),
                            )
                        }
                        .semantics {
                            // Exposes the label and the selected flag to accessibility services.
                            // Together with Role.Tab above, the tiles read as selectable tabs.
                            contentDescription = filterLabel
                            selected = selectedFilter
                        }
                        .padding(Dimens.small),
                    verticalArrangement = Arrangement.spacedBy(Dimens.small),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // A selected tile gets a 3dp primary border in the thumbnail shape, and other
                    // tiles get a zero-width transparent one.
                    Box(
                        modifier = Modifier
                            .size(64.dp)
                            .clip(EditorShapes.thumbnail)
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .border(
                                width = if (selectedFilter) 3.dp else 0.dp,
                                color = if (selectedFilter) MaterialTheme.colorScheme.primary else Color.Transparent,
                                shape = EditorShapes.thumbnail,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (thumbnail != null) {
                            // Crop scaling fills the 64dp square whatever the thumbnail's aspect
                            // ratio and cuts off the overflow.
                            Image(
                                bitmap = thumbnail,
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                        }
                    }
                    // Long labels are kept to one line, and the text turns primary for the
                    // selected filter.
                    Text(
                        text = filterLabel,
                        color = if (selectedFilter) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
}
