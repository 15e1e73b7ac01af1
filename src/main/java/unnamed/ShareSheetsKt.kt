/*
 * Renders the bottom sheet for saving shared content by collecting a model's state and drawing one
 * stage at a time: a loading spinner, an empty notice, a review of the items with their
 * destination, a folder browser, save progress, and the result. Data flows one way. ShareSaveSheet
 * reads the state and hands parts of it to SharedItemsList, DestinationPicker, FolderChooser and
 * SaveResult. User actions go back only as calls on the model (refresh, browse, goUp, reset, save)
 * and never change state here. SheetHeader and SheetButtons give every stage the same
 * badge-and-title row and button row. Button dismissals share one lambda that animates the sheet
 * out before reporting, and hiding is refused while model.isSaving() returns true.
 */
package unnamed

import android.text.format.Formatter
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import kotlinx.coroutines.launch

/**
 * Side of the rounded tile that holds each shared item's type icon or image preview in
 * SharedItemRow.
 */
private val IconSize: Dp = 40.dp

/**
 * Used as the side of the shaped badge in SheetHeader, not as a button size.
 */
private val ButtonSize: Dp = 48.dp

/**
 * Used as a height, not a width: it is the fixed height of the spinner boxes in the Loading stage
 * and in FolderChooser, so the sheet keeps some height while content loads.
 */
private val PreviewWidth: Dp = 120.dp

/**
 * Bottom sheet shown when content is shared to the app: review what arrived, choose a
 * folder and see the result. State comes from a [ShareSaveModel]; the sheet only renders it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShareSaveSheet(
    model: ShareSaveModel,
    onDismiss: () -> Unit,
    // Opens the folder the items were saved into.
    onBrowse: (path: String) -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED, and each new state recomposes the
    // sheet and switches its stage below.
    val state by model.state.collectAsStateWithLifecycle()
    // While a save is running the sheet cannot be swiped away.
    val sheetState =
        rememberModalBottomSheetState(
            skipPartiallyExpanded = true,
            confirmValueChange = { it != SheetValue.Hidden || !model.isSaving() },
        )
    // The scope belongs to this composition, and invokeOnCompletion runs on cancellation as well
    // as on normal completion, so onDismiss still fires if the hide animation is cut short.
    val scope = rememberCoroutineScope()
    // Hides the sheet with its animation, then reports the dismissal.
    val dismiss: () -> Unit =
        remember(onDismiss, scope, sheetState) {
            { scope.launch { sheetState.hide() }.invokeOnCompletion { onDismiss() } }
        }
    // Resolved once here and used three ways: it replaces the root path in displayed folder names,
    // it is the title passed to FolderChooser, and it is the folder name passed to SaveResult.
    val rootLabel = stringResource(R.string.share_root_folder)

    // The sheet's own dismiss gestures report straight to onDismiss. The in-sheet buttons use
    // dismiss instead, so the sheet animates out before the callback runs.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        // animateContentSize sits before the paddings, so height changes between stages animate,
        // for example when the short Saving layout replaces the taller Browsing one.
        Column(
            modifier =
                Modifier.fillMaxWidth()
                    .animateContentSize()
                    .padding(horizontal = NotebookSpacing.large)
                    .padding(bottom = NotebookSpacing.large),
            verticalArrangement = Arrangement.spacedBy(NotebookSpacing.medium),
        ) {
            // Binding the stage to s lets the data-carrying stages (Browsing, Saving, Done) be
            // smart-cast and read their fields.
            when (val s = state.stage) {
                ImportState.Loading -> {
                    // Without a fixed height, the sheet would shrink to the spinner's size and
                    // then jump when content arrives.
                    Box(
                        modifier = Modifier.fillMaxWidth().height(PreviewWidth),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator()
                    }
                }

                ImportState.Empty -> {
                    // isLocked switches the badge to the error colour pair.
                    SheetHeader(
                        icon = Icons.Filled.Error,
                        title = stringResource(R.string.share_nothing_title),
                        isLocked = true,
                    )
                    Text(
                        text = stringResource(R.string.share_nothing_to_save),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // Close is the only action here, so no secondary button is passed.
                    SheetButtons(
                        primaryLabel = stringResource(R.string.action_close),
                        onPrimary = dismiss,
                    )
                }

                ImportState.Review -> {
                    SheetHeader(
                        icon = Icons.Filled.Download,
                        title = stringResource(R.string.share_sheet_title),
                    )
                    // Only the first three items get rows; the rest are summed into one count row.
                    SharedItemsList(state.items)
                    // The label shows the chosen destination with its root swapped for rootLabel.
                    // Tapping it calls model.refresh; any switch to another stage comes from the
                    // new state the model emits.
                    DestinationPicker(
                        title = relabelRoot(state.destination, rootLabel),
                        onChoose = model::refresh,
                    )
                    // Save in this stage uses state.destination, not a browsed path.
                    SheetButtons(
                        primaryLabel = stringResource(R.string.action_save),
                        onPrimary = { model.save(state.destination) },
                        secondaryLabel = stringResource(R.string.action_cancel),
                        onSecondary = dismiss,
                    )
                }

                is ImportState.Browsing -> {
                    // Saving from the browser uses the browsed folder s.path, while cancel calls
                    // model.reset rather than closing the sheet.
                    FolderChooser(
                        browsing = s,
                        title = rootLabel,
                        onBrowse = model::browse,
                        onUp = model::goUp,
                        onBackToReview = model::reset,
                        onSave = { model.save(s.path) },
                    )
                }

                is ImportState.Saving -> {
                    // No buttons are shown while saving, and the sheet state refuses to hide while
                    // model.isSaving() is true, so the user waits for the result.
                    SheetHeader(
                        icon = Icons.Filled.Download,
                        title = stringResource(R.string.share_sheet_title),
                    )
                    Column(verticalArrangement = Arrangement.spacedBy(NotebookSpacing.extraSmall)) {
                        // The count shows the 1-based item in progress, capped at the total. With
                        // done=0 and total=5 it reads 1 of 5; with done=5 and total=5 it reads 5
                        // of 5, not 6. If total is 0, coerceAtMost(-1) gives -1 and the text reads
                        // 0 of 0.
                        Text(
                            text =
                                stringResource(
                                    R.string.share_saving_progress,
                                    s.done.coerceAtMost(s.total - 1) + 1,
                                    s.total,
                                ),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        // Passed as a lambda, so s.fraction is read when the indicator draws
                        // rather than during composition.
                        LinearProgressIndicator(
                            progress = { s.fraction },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }

                is ImportState.Done -> {
                    // Open hands the outcome's raw folderName, not the relabelled one, to
                    // onBrowse. The root label is passed only for display.
                    SaveResult(
                        result = s.outcome,
                        folderName = rootLabel,
                        onOpen = { onBrowse(s.outcome.folderName) },
                        onDismiss = dismiss,
                    )
                }
            }
        }
    }
}

/**
 * The shared items as icon + name and (for files) size. More than three items collapse
 * into a last row with the count of the rest.
 */
@Composable
fun SharedItemsList(items: List<ShareItem>) {
    // take returns the whole list when it has three items or fewer, so overflow is then zero and
    // no count row is added.
    val shownItems = items.take(3)
    // Example: 5 items give 3 shown, an overflow of 2 and a rowCount of 4. With 2 items, overflow
    // is 0 and rowCount is 2.
    val overflow = items.size - shownItems.size
    val rowCount = shownItems.size + if (overflow > 0) 1 else 0
    Column(verticalArrangement = Arrangement.spacedBy(NotebookSpacing.hairline)) {
        // Each row's index is passed with rowCount rather than shownItems.size, so when a count
        // row follows, the shape treats the third item as a middle row, not the last.
        shownItems.forEachIndexed { index, item ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = groupedItemShape(index, rowCount),
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
            ) {
                SharedItemRow(item = item)
            }
        }
        if (overflow > 0) {
            // The count row takes the last position in the group, rowCount - 1.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = groupedItemShape(rowCount - 1, rowCount),
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
            ) {
                Text(
                    text = stringResource(R.string.share_more_items, overflow),
                    modifier =
                        Modifier.padding(
                            horizontal = NotebookSpacing.medium,
                            vertical = NotebookSpacing.small,
                        ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

@Composable
fun SharedItemRow(item: ShareItem) {
    // Needed only by Formatter, which formats the size using the context's resources and locale.
    val context = LocalContext.current
    Row(
        modifier =
            Modifier.padding(horizontal = NotebookSpacing.small, vertical = NotebookSpacing.extraSmall),
        horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The clip applies to everything inside the tile, so a cropped image preview keeps the
        // tile's shape.
        Box(
            modifier =
                Modifier.size(IconSize)
                    .clip(AppShapes.iconTile)
                    .background(MaterialTheme.colorScheme.surfaceContainerHighest),
            contentAlignment = Alignment.Center,
        ) {
            // The type icon is always drawn first and stays visible for non-images and for
            // previews that have not loaded or fail to load.
            Icon(
                imageVector = mimeTypeIcon(item.mimeType),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.secondary,
            )
            // Shared images are previewed over their type icon.
            if (item is ShareItem.UriItem && item.mimeType?.startsWith("image/") == true) {
                // A Box stacks later children on top, so the image covers the icon. Only UriItem
                // is checked here, which gives access to uri.
                AsyncImage(
                    model = item.uri,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        // The weight takes the width left after the tile, so long names are cut with an ellipsis
        // instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.name,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyLarge,
            )
            // A negative size is skipped, so a size line appears only for sizes of zero or more.
            if (item.size >= 0) {
                Text(
                    text = Formatter.formatShortFileSize(context, item.size),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/** After saving: calm, exact feedback. Partial outcomes name the count. */
@Composable
fun SaveResult(
    result: ImportResult,
    folderName: String,
    onOpen: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Zero saved counts as failure whatever totalCount is. It shows only a locked error header and
    // Close, and returns early so no Open action points at a folder with nothing new in it.
    if (result.savedCount == 0) {
        SheetHeader(
            icon = Icons.Filled.Error,
            title = stringResource(R.string.share_save_failed),
            isLocked = true,
            titleStyle = MaterialTheme.typography.titleMedium,
        )
        SheetButtons(primaryLabel = stringResource(R.string.action_close), onPrimary = onDismiss)
        return
    }
    // The root path in the result's folder name is replaced by the root label before being shown.
    val savedName = relabelRoot(result.folderName, folderName)
    // Example: 2 saved of 3 picks the partial message naming 2, 3 and the folder. 3 of 3 picks the
    // plain saved message with only the folder.
    val message =
        if (result.savedCount < result.totalCount) {
            stringResource(
                R.string.share_saved_partial,
                result.savedCount,
                result.totalCount,
                savedName,
            )
        } else {
            stringResource(R.string.share_saved, savedName)
        }
    SheetHeader(
        icon = Icons.Filled.CheckCircle,
        title = message,
        titleStyle = MaterialTheme.typography.titleMedium,
    )
    // Open is the primary action and goes through onOpen; Done only dismisses.
    SheetButtons(
        primaryLabel = stringResource(R.string.action_open),
        onPrimary = onOpen,
        secondaryLabel = stringResource(R.string.action_done),
        onSecondary = onDismiss,
    )
}

/**
 * Checks run in order, and the first match wins. "image/png" gives Image and "application/pdf"
 * needs an exact match. A null type and any unmatched type such as "application/zip" both fall
 * back to Article. startsWith is case-sensitive, so "IMAGE/PNG" also gives Article.
 */
fun mimeTypeIcon(mimeType: String?): ImageVector =
    when {
        mimeType == null -> Icons.AutoMirrored.Filled.Article
        mimeType.startsWith("image/") -> Icons.Filled.Image
        mimeType.startsWith("video/") -> Icons.Filled.Movie
        mimeType.startsWith("audio/") -> Icons.Filled.MusicNote
        mimeType == "application/pdf" -> Icons.Filled.PictureAsPdf
        mimeType.startsWith("text/") -> Icons.Filled.Description
        else -> Icons.AutoMirrored.Filled.Article
    }

/** The current destination folder; tapping it opens the folder chooser. */
@Composable
fun DestinationPicker(title: String, onChoose: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(NotebookSpacing.extraSmall)) {
        Text(
            text = stringResource(R.string.share_destination_heading),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
        // The clickable Surface makes the whole row one tap target, including the change label at
        // its end.
        Surface(
            onClick = onChoose,
            modifier = Modifier.fillMaxWidth(),
            shape = AppShapes.card,
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
        ) {
            Row(
                modifier = Modifier.padding(NotebookSpacing.small),
                horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Filled.Folder,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
                // Up to two lines are allowed here, since deep folder paths are long. The weight
                // keeps the change label visible at the row's end.
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    text = stringResource(R.string.share_destination_change),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

/** The folder browser: an up button with the current path, the subfolders and the actions. */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun FolderChooser(
    browsing: ImportState.Browsing,
    title: String,
    onBrowse: (String) -> Unit,
    onUp: () -> Unit,
    onBackToReview: () -> Unit,
    onSave: () -> Unit,
) {
    // The header has no isLocked or titleStyle, so it uses the default secondary colours and the
    // titleLarge style.
    SheetHeader(icon = Icons.Filled.FolderOpen, title = stringResource(R.string.share_choose_folder))
    Row(
        horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.extraSmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Disabled when the state says there is no parent, so onUp is never called from the top
        // folder.
        IconButton(
            onClick = onUp,
            shapes = IconButtonDefaults.shapes(),
            enabled = browsing.canGoUp,
        ) {
            Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
        // title is the root label, so the root part of the browsed path is shown with that label.
        Text(
            text = relabelRoot(browsing.path, title),
            modifier = Modifier.weight(1f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleSmall,
        )
    }

    // A null list means the subfolders are still loading; an empty list means the folder has none.
    // Each case gets its own UI below.
    val folders = browsing.folders
    // The list scrolls inside a bounded region so the actions below stay on screen.
    val listHeight = LocalConfiguration.current.screenHeightDp.dp * 0.45f
    // Example: on an 800dp-tall screen listHeight is 360dp. A short list keeps its natural height,
    // and a longer one scrolls within that limit.
    when {
        folders == null -> {
            Box(
                modifier = Modifier.fillMaxWidth().height(PreviewWidth),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
        }

        folders.isEmpty() -> {
            Text(
                text = stringResource(R.string.share_folder_empty),
                modifier = Modifier.fillMaxWidth().padding(vertical = NotebookSpacing.large),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        else -> {
            LazyColumn(
                modifier = Modifier.fillMaxWidth().heightIn(max = listHeight),
                verticalArrangement = Arrangement.spacedBy(NotebookSpacing.hairline),
            ) {
                // Keys are the folder paths, and LazyColumn throws on duplicate keys, so each path
                // must be unique within one listing. Tapping a row asks the model to browse into
                // it.
                itemsIndexed(folders, key = { _, folder -> folder.path }) { index, folder ->
                    Surface(
                        onClick = { onBrowse(folder.path) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = groupedItemShape(index, folders.size),
                        color = MaterialTheme.colorScheme.surfaceContainerHigh,
                    ) {
                        Row(
                            modifier =
                                Modifier.padding(
                                    horizontal = NotebookSpacing.medium,
                                    vertical = NotebookSpacing.small,
                                ),
                            horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.small),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Folder,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.primary,
                            )
                            Text(
                                text = folder.name,
                                modifier = Modifier.weight(1f),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                    }
                }
            }
        }
    }

    // Save here stays enabled while the list is loading or empty, since it saves to the current
    // path and does not need a subfolder to be chosen.
    SheetButtons(
        primaryLabel = stringResource(R.string.share_save_here),
        onPrimary = onSave,
        secondaryLabel = stringResource(R.string.action_cancel),
        onSecondary = onBackToReview,
    )
}

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun SheetHeader(
    icon: ImageVector,
    title: String,
    isLocked: Boolean = false,
    titleStyle: TextStyle = MaterialTheme.typography.titleLarge,
) {
    // remember keeps one PolygonShape per header instance instead of building a new one on every
    // recomposition.
    val badgeShape = remember { PolygonShape(MaterialShapes.Cookie9Sided) }
    val colors = MaterialTheme.colorScheme
    Row(
        horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // isLocked picks the error container and its matching content colour for both badge and
        // icon. Otherwise the secondary pair is used, so icon contrast follows the theme.
        Box(
            modifier =
                Modifier.size(ButtonSize)
                    .clip(badgeShape)
                    .background(if (isLocked) colors.errorContainer else colors.secondaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = if (isLocked) colors.onErrorContainer else colors.onSecondaryContainer,
            )
        }
        // Marking the title as a heading lets screen readers jump between stage titles. The weight
        // lets long result messages wrap beside the badge.
        Text(
            text = title,
            modifier = Modifier.weight(1f).semantics { heading() },
            style = titleStyle,
        )
    }
}

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun SheetButtons(
    primaryLabel: String,
    onPrimary: () -> Unit,
    secondaryLabel: String? = null,
    onSecondary: () -> Unit = {},
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(NotebookSpacing.extraSmall),
    ) {
        // The secondary button appears only when a label is given. Both buttons then split the row
        // in equal halves; alone, the primary fills the row.
        if (secondaryLabel != null) {
            OutlinedButton(
                onClick = onSecondary,
                shapes = ButtonDefaults.shapes(),
                modifier = Modifier.weight(1f),
            ) {
                Text(text = secondaryLabel, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Placed last, so the primary action sits at the row's end, after the outlined secondary
        // button.
        Button(
            onClick = onPrimary,
            shapes = ButtonDefaults.shapes(),
            modifier = Modifier.weight(1f),
        ) {
            Text(text = primaryLabel, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
