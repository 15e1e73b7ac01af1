/*
 * Builds a modal bottom sheet where the user switches between storage volumes, picks a folder tree
 * or opens an all-files view. StorageSwitchSheet first shows the repository's cached volume list,
 * then swaps it for a fresh query run on the IO dispatcher. It passes the list, the folder-picker
 * launcher and a shared error-text state down to SheetContent. SheetContent lays out one VolumeRow
 * per volume, plus two optional action rows, with pill positions counted over all rows. Picker
 * results go through handleVolumesResult, which either reports the chosen path or writes a message
 * into that error state.
 */
package unnamed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearWavyProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Splits a result between two outcomes. A success hands its string to onSuccess and leaves the
 * error state alone. A failure writes the exception's message, or fallback when the message is
 * null, into errorText for SheetContent to show under the list.
 */
internal fun handleVolumesResult(
    onSuccess: (String) -> Unit,
    fallback: String,
    errorText: androidx.compose.runtime.MutableState<String?>,
    result: Result<String>,
) {
    result.getOrNull()?.let(onSuccess)
    result
        .exceptionOrNull()
        ?.let { setErrorText(errorText, it.message ?: fallback) }
}

/**
 * Returns its argument unchanged; the progress lambda in VolumeRowContent reads the fraction
 * through it.
 */
internal fun unboxFloat(value: Float): Float = value

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StorageSwitchSheet(
    currentPath: String,
    onVolumeSelected: (String) -> Unit,
    onAllFiles: () -> Unit,
    onDismiss: () -> Unit,
    title: String? = null,
    showAll: Boolean = true,
) {
    val repository = LocalAppContainer.current.storageRepository
    // Skipping the partially expanded state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val errorText = remember { mutableStateOf<String?>(null) }
    // This is resolved here because stringResource is composable and the picker callback below is
    // not, so the callback can only use a string captured during composition.
    val errorFallback = stringResource(StringIds.storageOpenFailed)
    // Start from the cached list and replace it once a fresh query succeeds.
    val volumes =
        produceState<List<VolumeInfo>?>(initialValue = repository.getCachedVolumes()) {
            // If discovery throws, runCatching turns it into null, so the state keeps its current
            // value, which may still be the cached list. Discovery errors never reach errorText.
            value =
                withContext(Dispatchers.IO) {
                    runCatching { repository.discoverVolumes() }.getOrNull()
                } ?: value
        }
    val pickFolder =
        rememberStorageTreePicker { result ->
            // The picked tree opens by its URI, which the storage volumes now hold.
            handleVolumesResult(onVolumeSelected, errorFallback, errorText, result.map { it.toString() })
        }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
    ) {
        // onCurrent is wired to onDismiss, so tapping the volume that already holds currentPath
        // just closes the sheet.
        SheetContent(
            title = title,
            showAll = showAll,
            volumes = volumes,
            onInternal = pickFolder,
            onAllFiles = onAllFiles,
            currentPath = currentPath,
            onCurrent = onDismiss,
            onVolumeClicked = onVolumeSelected,
            errorText = errorText,
        )
    }
}

@OptIn(ExperimentalComposeUiApi::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun ColumnScope.SheetContent(
    title: String?,
    showAll: Boolean,
    volumes: State<List<VolumeInfo>?>,
    onInternal: () -> Unit,
    onAllFiles: () -> Unit,
    currentPath: String,
    onCurrent: () -> Unit,
    onVolumeClicked: (String) -> Unit,
    errorText: androidx.compose.runtime.MutableState<String?>,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = Spacing.horizontal)
                .padding(bottom = Spacing.sheetBottom),
        verticalArrangement = Arrangement.spacedBy(Spacing.vertical),
    ) {
        // The heading is hidden from accessibility services, so screen readers skip it and go
        // straight to the rows.
        Text(
            text = title ?: stringResource(StringIds.storageSheetTitle),
            modifier =
                Modifier
                    .padding(horizontal = Spacing.textInset)
                    .semantics { invisibleToUser() },
            style = AppTheme.typography.titleLarge,
        )
        // App-private volumes are dropped here even though volumeIcon can map them. A null list,
        // meaning no cached or discovered data yet, shows the loading indicator instead of rows.
        val entries = getVolumes(volumes)?.filter { it.kind != VolumeKind.APP_PRIVATE }
        if (entries == null) {
            Box(
                modifier = Modifier.fillMaxWidth().height(96.dp),
                contentAlignment = Alignment.Center,
            ) {
                LinearWavyProgressIndicator()
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Counts every row that shares the pill layout, so each pillShape call knows its
                // position among them. For example, with two volumes and showAll, total is 4: the
                // volumes take positions 0 and 1, the folder picker 2 and all files 3.
                val total = entries.size + if (showAll) 2 else 0
                entries.forEachIndexed { index, volume ->
                    val selected = isPathInVolume(currentPath, volume.path)
                    VolumeRow(
                        icon = volumeIcon(volume.kind),
                        title = volume.label,
                        subtitle =
                            volume.totalBytes.takeIf {
                                it > 0
                            }?.let {
                                stringResource(
                                    StringIds.storageUsage,
                                    FormatHelper.formatFileSize(volume.totalBytes - volume.freeBytes),
                                    FormatHelper.formatFileSize(volume.totalBytes),
                                )
                            },
                        fraction = ((volume.totalBytes - volume.freeBytes).toFloat() / volume.totalBytes).takeIf { volume.totalBytes > 0 },
                        selected = selected,
                        shape = pillShape(index, total),
                        onClick = {
                            if (selected) {
                                onCurrent()
                            } else {
                                onVolumeClicked(volume.path)
                            }
                        },
                    )
                }
                if (showAll) {
                    // Its position is entries.size, straight after the last volume row.
                    VolumeRow(
                        icon = AppIcons.Folder,
                        title = stringResource(StringIds.storagePickFolder),
                        subtitle = stringResource(StringIds.storagePickFolderHint),
                        fraction = null,
                        selected = false,
                        shape = pillShape(entries.size, total),
                        onClick = onInternal,
                    )
                    VolumeRow(
                        icon = Icons.Rounded.Add,
                        title = stringResource(StringIds.storageAllFiles),
                        subtitle = null,
                        fraction = null,
                        selected = false,
                        shape = pillShape(entries.size + 1, total),
                        onClick = onAllFiles,
                    )
                }
            }
        }
        // Shows the latest picker failure, if any, below the rows. It stays set until a later
        // failure replaces it.
        getErrorText(errorText)?.let {
            Text(
                text = it,
                modifier = Modifier.padding(horizontal = Spacing.textInset),
                color = AppTheme.colorScheme.error,
                style = AppTheme.typography.bodySmall,
            )
        }
    }
}

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun VolumeRowContent(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    enabled: Boolean,
    title: String,
    subtitle: String?,
    fraction: Float?,
) {
    // The leading icon, the weighted text column and the optional check mark sit in one row, so
    // the check stays at the trailing edge.
    Row(
        modifier = Modifier.padding(horizontal = Spacing.horizontal, vertical = Spacing.vertical),
        horizontalArrangement = Arrangement.spacedBy(Spacing.horizontal),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the title text already names the row.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = AppTheme.colorScheme.onSurface,
        )
        // weight(1f) gives the text column all the width the two icons don't use, so long labels
        // end in an ellipsis instead of pushing the check mark off.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(Spacing.compact),
        ) {
            Text(
                text = title,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = AppTheme.typography.bodyLarge,
            )
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = AppTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = AppTheme.typography.bodySmall,
                )
            }
            if (fraction != null) {
                // A wave speed of zero keeps the wave still, so the bar shows a fixed used-space
                // level.
                LinearWavyProgressIndicator(
                    progress = { unboxFloat(fraction) },
                    modifier = Modifier.fillMaxWidth().padding(top = Spacing.compact),
                    waveSpeed = 0.dp,
                )
            }
        }
        // enabled carries VolumeRow's selected flag. The check mark is the only part of the
        // content that depends on it and the only icon with a spoken description.
        if (enabled) {
            Icon(
                imageVector = Icons.Rounded.Check,
                contentDescription = stringResource(StringIds.storageSelected),
                modifier = Modifier.size(22.dp),
                tint = AppTheme.colorScheme.onSurface,
            )
        }
    }
}

@Composable
private fun VolumeRow(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    title: String,
    subtitle: String?,
    fraction: Float?,
    selected: Boolean,
    shape: Shape,
    onClick: () -> Unit,
) {
    // The selected row is set apart by the primary container color; the rest use the plain surface
    // color.
    val container =
        if (selected) {
            AppTheme.colorScheme.primaryContainer
        } else {
            AppTheme.colorScheme.surface
        }
    // Surface takes the click itself, so the whole pill-shaped row is the touch target.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        color = container,
    ) {
        VolumeRowContent(
            icon = icon,
            enabled = selected,
            title = title,
            subtitle = subtitle,
            fraction = fraction,
        )
    }
}

/**
 * The when covers every VolumeKind case without an else, so adding a kind forces a choice here.
 * Document providers and app-private volumes share the folder icon.
 */
private fun volumeIcon(type: VolumeKind): androidx.compose.ui.graphics.vector.ImageVector =
    when (type) {
        VolumeKind.INTERNAL -> AppIcons.InternalStorage
        VolumeKind.SD_CARD -> AppIcons.SdCard
        VolumeKind.USB_OTG -> AppIcons.Usb
        VolumeKind.DOCUMENT_PROVIDER, VolumeKind.APP_PRIVATE -> AppIcons.Folder
    }

/**
 * Tells whether path is the volume root or lies beneath it. Trailing slashes are trimmed first,
 * and a prefix only counts when followed by "/". So root "/mnt/usb/" matches "/mnt/usb" and
 * "/mnt/usb/docs" but not "/mnt/usb2". A root of "/" trims to empty, which makes every path
 * starting with "/" match.
 */
private fun isPathInVolume(
    path: String,
    root: String,
): Boolean {
    // A blank root would trim to empty and match every absolute path, so it never counts as
    // selected.
    if (root.isBlank()) return false
    val normalizedRoot = root.trimEnd('/')
    return path == normalizedRoot || path.startsWith("$normalizedRoot/")
}

private fun getErrorText(state: androidx.compose.runtime.MutableState<String?>): String? = state.value

/**
 * This is the only writer of the error state in this file, called from handleVolumesResult on a
 * failed pick.
 */
private fun setErrorText(
    state: androidx.compose.runtime.MutableState<String?>,
    text: String?,
) {
    state.value = text
}

/**
 * Reads the produced volume state. The value is null only while neither a cache nor a discovery
 * result exists.
 */
private fun getVolumes(state: State<List<VolumeInfo>?>): List<VolumeInfo>? = state.value
