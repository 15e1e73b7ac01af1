/*
 * Renders a grid screen for choosing an icon pack, reading the current choice from a settings view
 * model and premium status from the app container. The screen places a full-width header, then one
 * card per IconPack entry, and works out for each card whether it is locked. Taps on locked cards
 * go to the caller's callback, and other taps go to vm.setIconPack. Each card animates its border
 * when selected and shows six preview images whose URLs come from FileIconMapper. Selection flows
 * one way: cards only reflect settings.iconPack, and only the view model changes it.
 */
package unnamed

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage

import androidx.compose.runtime.Composable

// File type categories previewed on every pack card
private val PreviewCategories = listOf("doc", "xls", "img", "audio", "zip", "folder")

/**
 * Full-screen picker showing all available icon packs in an adaptive grid.
 * Each pack shows a preview of its file type icons (document, spreadsheet,
 * image, audio, ZIP, folder) so the user sees what the pack looks like before selecting.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun IconPackPickerScreen(
    onBack: () -> Unit,
    onLockedPackClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val container = LocalAppContainer.current
    // The factory lambda runs only when the current ViewModelStoreOwner has no SettingsViewModel
    // yet, so the container's repository and folder views are captured once and reused across
    // recompositions.
    val vm = viewModel { SettingsViewModel(container.settingsRepository, container.folderViews) }
    val settings by vm.state.collectAsStateWithLifecycle()
    // Premium status is collected separately from settings, so when it flips, both the header text
    // and every card's locked flag recompose without any settings change.
    val isPremium by container.premiumManager.isPremium.collectAsStateWithLifecycle()

    Scaffold(
        topBar = {
            TopBarContainer {
                TopAppBar(
                    title = { Text(stringResource(R.string.icon_pack_picker_title)) },
                    navigationIcon = {
                        IconButton(onClick = onBack, shapes = IconButtonDefaults.shapes()) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = null,
                            )
                        }
                    },
                    colors = topBarColors(),
                )
            }
        },
        modifier = modifier,
        containerColor = MaterialTheme.colorScheme.surface,
    ) { innerPadding ->
        LazyVerticalGrid(
            columns = GridCells.Adaptive(168.dp),
            contentPadding = PaddingValues(
                start = Spacing.screenPadding,
                top = innerPadding.calculateTopPadding() + Spacing.sectionGap,
                end = Spacing.screenPadding,
                bottom = innerPadding.calculateBottomPadding() + Spacing.bottomInset,
            ),
            verticalArrangement = Arrangement.spacedBy(Spacing.gridGap),
            horizontalArrangement = Arrangement.spacedBy(Spacing.gridGap),
            modifier = Modifier.fillMaxSize(),
        ) {
            // Spanning maxLineSpan makes the header take a whole row however many 168dp adaptive
            // columns fit; on a width that fits two columns, it still sits alone above both.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Text(
                    text = stringResource(
                        if (isPremium) R.string.icon_pack_header_unlocked else R.string.icon_pack_header_locked
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(bottom = Spacing.itemGap),
                )
            }
            // Keys use the enum constant name, which is unique within the enum, so keys never
            // collide and cards keep their identity across recompositions; card order follows the
            // enum's declaration order.
            items(IconPack.entries.toList(), key = { it.name }) { pack ->
                // Without premium only the original pack can be chosen
                val locked = !isPremium && pack != IconPack.ORIGINAL
                // A card is highlighted only when its pack equals the stored settings value, so
                // the ring moves after the view model emits new state, not at the moment of the
                // tap.
                IconPackCard(
                    pack = pack,
                    selected = pack == settings.iconPack,
                    locked = locked,
                    onClick = {
                        if (locked) {
                            // A locked tap never reaches the view model, so the stored pack stays
                            // unchanged and the caller decides what to show.
                            onLockedPackClick()
                        } else {
                            vm.setIconPack(pack)
                        }
                    },
                )
            }
        }
    }
}

@Composable
private fun IconPackCard(
    pack: IconPack,
    selected: Boolean,
    locked: Boolean,
    onClick: () -> Unit,
) {
    // The ring width animates between 1dp and 3dp with the shared AppMotion spec; the label names
    // this animation in Compose tooling.
    val borderWidth by animateDpAsState(
        targetValue = if (selected) 3.dp else 1.dp,
        animationSpec = AppMotion.dpSpec(),
        label = "iconPackRing",
    )
    // Colors depend only on selection; locking does not dim the card, and the lock icon in the
    // label row is the only visual sign of it.
    val borderColor = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant
    val bg = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerHigh

    // Clipping before the border and clickable keeps the ripple inside the card shape; the click
    // label changes with the lock state and includes the pack's display name for accessibility
    // services.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .border(borderWidth, borderColor, AppShapes.card)
            .clickable(
                onClickLabel = stringResource(
                    if (locked) R.string.icon_pack_locked_click_label else R.string.icon_pack_select_click_label,
                    pack.displayName,
                ),
                onClick = onClick,
            ),
        shape = AppShapes.card,
        color = bg,
    ) {
        // The outer Box exists so the check badge can overlay the top-end corner of the column
        // content.
        Box(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(Spacing.gridGap),
                verticalArrangement = Arrangement.spacedBy(Spacing.sectionGap),
            ) {
                // 2x3 grid of file type previews
                Column(
                    modifier = Modifier.fillMaxWidth().aspectRatio(1.5f),
                    verticalArrangement = Arrangement.spacedBy(Spacing.itemGap),
                ) {
                    // chunked(3) turns the six categories into two rows of three, which fits the
                    // 1.5 aspect ratio of the parent: three square cells wide and two tall, less
                    // the gaps. If the list length were not a multiple of three, the last row
                    // would be shorter, and its cells would widen because weight shares the full
                    // row width.
                    for (row in PreviewCategories.chunked(3)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(Spacing.itemGap),
                        ) {
                            for (category in row) {
                                // weight(1f) gives each cell an equal share of the row after gaps,
                                // and aspectRatio(1f) then makes the cell square.
                                Box(
                                    modifier = Modifier.weight(1f).aspectRatio(1f),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    PackPreviewIcon(pack = pack, category = category)
                                }
                            }
                        }
                    }
                }

                // Label
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The same display name also feeds the click label, so screen readers and the
                    // visible text agree.
                    val displayName = pack.displayName
                    Text(
                        text = displayName,
                        style = MaterialTheme.typography.titleSmallEmphasized,
                        color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    )

                    // Lock mark for locked packs
                    if (locked) {
                        // The lock mark is 14dp and sits after the name with an icon gap, so it
                        // follows the text rather than aligning to the card edge.
                        Icon(
                            imageVector = Icons.Filled.Lock,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(start = Spacing.iconGap).size(14.dp),
                        )
                    }
                }
            }

            // Check mark for the selected pack
            if (selected) {
                // The badge is a 22dp filled circle in the primary color, inset by the item gap
                // from the card corner, with a 14dp check centered inside it.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(Spacing.itemGap)
                        .size(22.dp)
                        .clip(AppShapes.round)
                        .background(MaterialTheme.colorScheme.primary),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Check,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onPrimary,
                        modifier = Modifier.size(14.dp),
                    )
                }
            }
        }
    }
}

@Composable
private fun PackPreviewIcon(pack: IconPack, category: String) {
    // Remembering keyed on pack and category means the URL is recomputed only when either one
    // changes, not on every frame of the border animation or other recompositions.
    val model = remember(pack, category) { FileIconMapper.getKindIconUrl(pack, category) }
    // Coil loads the URL asynchronously; fillMaxSize fills the square cell, and the 2dp padding
    // keeps neighbouring previews from touching.
    AsyncImage(
        model = model,
        contentDescription = null,
        modifier = Modifier.fillMaxSize().padding(2.dp),
    )
}
