/*
 * Shows a bottom sheet where a folder's icon tint and emoji are picked, with a live preview of the
 * result. FolderAppearanceSheet keeps a local FolderAppearance, seeded from initialAppearance and
 * reset whenever that argument changes, and every tile click or the reset button passes a new
 * value through commit. AppearancePreview draws that value, AppearanceTile is the selectable
 * swatch used by both rows, and folderColourName gives the colour tiles their spoken labels. There
 * is no separate confirm step, so the caller receives each choice the moment it is made.
 */
package unnamed

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import unnamed.AsyncImage

/** Emoji offered in the icon row. */
val EmojiChoices: List<String> = listOf(
    "📁", "⭐", "❤️", "🔥", "✅", "📌", "💼", "💰", "🎓", "📚", "📝", "🗂️",
    "📷", "🎬", "🎵", "🎧", "🎮", "💻", "🔒", "🎁", "✈️", "🏠", "🍔", "🐱"
)

/**
 * Fixed square size of every swatch; the selection ring and the check badge are drawn inside this
 * square, so they never change the size or layout of the rows.
 */
val TileSize = 56.dp

/**
 * Presents the customization sheet and reports each pick through onApply as it happens; onDismiss
 * is only forwarded, and the caller must stop composing this function for the sheet to go away.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class, ExperimentalLayoutApi::class)
@Composable
fun FolderAppearanceSheet(
    folderName: String,
    initialAppearance: FolderAppearance,
    onApply: (FolderAppearance) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Skipping the partially expanded state makes the sheet open fully, so the scrolling column is
    // shown at its full height and never stops at a half-height position.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The local copy drives the preview; every change is also reported through onApply.
    var appearance by remember(initialAppearance) { mutableStateOf(initialAppearance) }

    /** Updates the local preview and reports the change through [onApply]. */
    fun commit(updated: FolderAppearance) {
        // The local state is set before onApply is called, so the preview and selection rings
        // follow the click even if the caller does not feed a new initialAppearance back in.
        appearance = updated
        // Because every intermediate pick is reported here, nothing in this sheet restores the
        // earlier appearance when it is dismissed.
        onApply(updated)
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = AppShapes.extraLarge,
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        // The caller's modifier lands on this inner column, not on the sheet. Modifiers placed
        // after verticalScroll pad the scrolled content, so the navigation bar inset and bottom
        // spacing scroll into view under the last row.
        Column(
            modifier = modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = Spacing.large)
                .padding(bottom = Spacing.extraExtraLarge),
            verticalArrangement = Arrangement.spacedBy(Spacing.medium)
        ) {
            Text(
                text = stringResource(R.string.customize_folder),
                modifier = Modifier.padding(horizontal = Spacing.small),
                style = MaterialTheme.typography.titleSmallEmphasized
            )

            // ── Live preview: the chosen emoji or folder icon plus the current name ──────────
            AppearancePreview(folderName, appearance)

            // ── Color row: default + every folder tint that has an icon ──────────────────────
            SectionLabel(stringResource(R.string.icon_color))
            // Tiles wrap onto as many lines as the sheet width needs, with the same small gap
            // horizontally and vertically.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Spacing.small),
                verticalArrangement = Arrangement.spacedBy(Spacing.small)
            ) {
                // "Default" clears any chosen colour.
                AppearanceTile(
                    selected = appearance.style == null,
                    contentDescription = stringResource(R.string.default_option),
                    onClick = { commit(appearance.copy(style = null)) }
                ) { Icon(Icons.Filled.Block, contentDescription = null) }
                // Styles are visited in enum declaration order; return@forEach acts as a continue,
                // so a style with no URL from getFolderIconUrl gets no tile at all. A null style
                // (the Default tile) and FolderIconStyle.DEFAULT are different values, so when
                // DEFAULT has a URL the two tiles are selected independently.
                FolderIconStyle.entries.forEach { style ->
                    val url = FileIconMapper.getFolderIconUrl(style) ?: return@forEach
                    AppearanceTile(
                        selected = appearance.style == style,
                        contentDescription = folderColourName(style),
                        onClick = { commit(appearance.copy(style = style)) }
                    ) {
                        // The padding leaves a margin inside the 56 dp tile, and FillHeight scales
                        // the image to the remaining height.
                        AsyncImage(
                            model = url,
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(Spacing.small),
                            contentScale = ContentScale.FillHeight
                        )
                    }
                }
            }

            // ── Icon (emoji) row: default + curated emoji ────────────────────────────────────
            SectionLabel(stringResource(R.string.icon_emoji))
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Spacing.small),
                verticalArrangement = Arrangement.spacedBy(Spacing.small)
            ) {
                // A blank stored emoji counts as no emoji, so it shows this tile as selected;
                // clicking it always stores null rather than the blank string.
                AppearanceTile(
                    selected = appearance.emoji.isNullOrBlank(),
                    contentDescription = stringResource(R.string.default_emoji),
                    onClick = { commit(appearance.copy(emoji = null)) }
                ) { Icon(Icons.Filled.Block, contentDescription = null) }
                // Emoji tiles pass no description, so the tile's merged semantics take the emoji
                // text itself as the spoken label.
                EmojiChoices.forEach { emoji ->
                    AppearanceTile(
                        selected = appearance.emoji == emoji,
                        contentDescription = null,
                        onClick = { commit(appearance.copy(emoji = emoji)) }
                    ) { Text(emoji, fontSize = 28.sp) }
                }
            }

            // ── Reset: clears both the colour and the emoji in one step ──────────────────────
            TextButton(
                onClick = { commit(FolderAppearance()) },
                shapes = ButtonDefaults.shapes(),
                enabled = !appearance.isEmptyAppearance(),
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(stringResource(R.string.reset_defaults))
            }
        }
    }
}

@Composable
fun AppearancePreview(folderName: String, appearance: FolderAppearance) {
    // With no chosen style, the preview uses the tint from LocalFolderIconStyle, so Default looks
    // the way the folder would look in the rest of the UI.
    val previewStyle = appearance.style ?: LocalFolderIconStyle.current
    val previewUrl = FileIconMapper.getFolderIconUrl(previewStyle)
    // Blank emoji is treated as absent, which matches the selection rule of the Default emoji
    // tile.
    val previewEmoji = appearance.emoji?.takeIf { it.isNotBlank() }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainerHigh
    ) {
        Row(
            modifier = Modifier.padding(horizontal = Spacing.large, vertical = Spacing.medium),
            horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.size(52.dp),
                contentAlignment = Alignment.Center
            ) {
                // The order sets precedence: an emoji hides the tinted image, and the built-in
                // Folder icon appears only when getFolderIconUrl returns null for the effective
                // style.
                when {
                    previewEmoji != null -> Text(previewEmoji, fontSize = 38.sp)
                    previewUrl != null -> AsyncImage(
                        model = previewUrl,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.FillHeight
                    )
                    else -> Icon(
                        imageVector = Icons.Filled.Folder,
                        contentDescription = null,
                        modifier = Modifier.size(40.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
            }
            // weight(1f) gives the name all the width left after the icon box, and the middle
            // ellipsis keeps both the start and the end of a long name visible on one line.
            Text(
                text = folderName,
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.MiddleEllipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleSmall
            )
        }
    }
}

@Composable
fun SectionLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = Spacing.small),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium
    )
}

/**
 * A single selectable swatch of [TileSize]. Its semantics report the selection and, when given,
 * the [contentDescription].
 */
@Composable
fun AppearanceTile(
    selected: Boolean,
    contentDescription: String?,
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    // The ring width animates between 1 dp and 3 dp whenever selected flips, using the shared
    // spatial spec, so a new pick thickens one ring while the old one thins.
    val ringWidth by animateDpAsState(
        targetValue = if (selected) 3.dp else 1.dp,
        animationSpec = AppMotion.spatialSpec(),
        label = "appearanceTileRing"
    )
    val ringColor = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant
    // Clip comes first so the background, the press feedback and the badge all follow the medium
    // shape. Merging descendants makes the whole tile a single accessibility node that carries its
    // selection state.
    Box(
        modifier = Modifier
            .size(TileSize)
            .clip(AppShapes.medium)
            .background(if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerHigh)
            .border(width = ringWidth, color = ringColor, shape = AppShapes.medium)
            .clickable(onClick = onClick)
            .semantics(mergeDescendants = true) {
                this.selected = selected
                // When no description is given, the label comes from the merged child text
                // instead, as with the emoji tiles; the Block icon tiles therefore always pass a
                // string.
                if (contentDescription != null) {
                    this.contentDescription = contentDescription
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // Content is placed first so the badge, a later child of the Box, draws on top of it in
        // the top-end corner.
        content()
        // Check badge pinned to the tile corner.
        if (selected) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(Spacing.extraExtraSmall)
                    .size(18.dp)
                    .clip(AppShapes.large)
                    .background(MaterialTheme.colorScheme.primary),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = MaterialTheme.colorScheme.onPrimary
                )
            }
        }
    }
}

/**
 * The when is an expression over an enum, so it must be exhaustive. Adding a FolderIconStyle entry
 * stops compilation until a label is mapped here.
 */
@Composable
fun folderColourName(style: FolderIconStyle): String {
    val res = when (style) {
        // DEFAULT shares its label with the null Default tile, so a screen reader announces the
        // same word for both tiles when both are shown.
        FolderIconStyle.DEFAULT -> R.string.default_option
        FolderIconStyle.YELLOW -> R.string.folder_colour_yellow
        FolderIconStyle.BLUE -> R.string.folder_colour_blue
        FolderIconStyle.GREEN -> R.string.folder_colour_green
        FolderIconStyle.LIME -> R.string.folder_colour_lime
        FolderIconStyle.ORANGE -> R.string.folder_colour_orange
        FolderIconStyle.RED -> R.string.folder_colour_red
        FolderIconStyle.PINK -> R.string.folder_colour_pink
        FolderIconStyle.PURPLE -> R.string.folder_colour_purple
        FolderIconStyle.VIOLET -> R.string.folder_colour_violet
        FolderIconStyle.TURQUOISE -> R.string.folder_colour_turquoise
        FolderIconStyle.GRAY -> R.string.folder_colour_gray
    }
    return stringResource(res)
}
