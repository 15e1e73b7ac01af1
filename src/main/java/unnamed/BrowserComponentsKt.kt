/*
 * Builds the Compose screens for acting on one browser entry: an action sheet, delete, rename and
 * batch-rename dialogs, an extraction sheet with its host, a properties sheet and a password
 * prompt, plus plain helpers those screens call. Most composables keep only local UI state and
 * report choices through callbacks. ExtractSheetHost enqueues an extraction on the container's
 * transfer manager and turns the matching job from the transfers flow back into progress and a
 * result for ExtractSheet. PropertiesSheet loads FileDetails through loadDetails on the IO
 * dispatcher, and loadDetails draws on formatPermissions, creationTime and mediaSummary.
 * displayPath, getDownloadsDirectory and readMetadataPath convert between absolute paths, storage
 * roots and folder-picker URIs.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package unnamed

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DriveFileMove
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AddToHomeScreen
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DriveFileRenameOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.EnhancedEncryption
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.rememberNestedScrollInteropConnection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.elmedor.fylofilemanager.data.fileops.ArchiveType
import com.elmedor.fylofilemanager.data.fileops.detectArchiveTypeByName
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.PosixFileAttributes
import java.nio.file.attribute.PosixFilePermission
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Builds the action list for one entry and passes it to GroupedActionSheet. A nullable callback
 * works as a switch: when it is null, its action is left out. Many actions are also dropped for
 * directories. The order of the add calls is the order the actions reach the sheet.
 */
@Composable
fun EntryActionsSheet(
    entry: FileEntry,
    onOpen: () -> Unit,
    onCopy: (() -> Unit)?,
    onMove: (() -> Unit)?,
    onRename: (() -> Unit)?,
    onShare: () -> Unit,
    onDelete: (() -> Unit)?,
    onProperties: () -> Unit,
    onOpenWith: () -> Unit,
    onDismiss: () -> Unit,
    onCopyPath: (() -> Unit)? = null,
    onShowInFolder: (() -> Unit)? = null,
    isFavorite: Boolean = false,
    onToggleFavorite: (() -> Unit)? = null,
    isPinned: Boolean = false,
    onTogglePinned: (() -> Unit)? = null,
    isHidden: Boolean = false,
    onToggleHidden: (() -> Unit)? = null,
    onEncrypt: (() -> Unit)? = null,
    encryptRequiresPro: Boolean = false,
    onCompress: (() -> Unit)? = null,
    isLocked: Boolean = false,
    onToggleLock: (() -> Unit)? = null,
    onCreateShortcut: (() -> Unit)? = null,
    onMoveToVault: (() -> Unit)? = null,
    onSetAs: (() -> Unit)? = null,
    onPrint: (() -> Unit)? = null,
    onEdit: (() -> Unit)? = null,
    onExtract: (() -> Unit)? = null,
    onSendTo: (() -> Unit)? = null,
) {
    // buildList runs inside the composable, so stringResource can be called for each label while
    // the list is built.
    val actions = buildList {
        // Open and Properties are added without any condition, so the sheet is never empty.
        add(ActionItem(Icons.AutoMirrored.Filled.OpenInNew, stringResource(R.string.action_open), action = { onOpen() }))
        // Open with, Share, Extract, Move to vault, Lock, Set as, Print and Edit are all skipped
        // when the entry is a directory.
        if (!entry.isDirectory) {
            add(ActionItem(Icons.AutoMirrored.Filled.OpenInNew, stringResource(R.string.action_open_with), action = { onOpenWith() }))
        }
        // The icon and the label both follow isFavorite, so the same slot reads as add or remove.
        if (onToggleFavorite != null) {
            add(
                ActionItem(
                    if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    stringResource(if (isFavorite) R.string.action_remove_favorite else R.string.action_add_favorite),
                    action = { onToggleFavorite() },
                )
            )
        }
        // Only the label depends on isPinned. The pin icon stays the same in both states.
        if (onTogglePinned != null) {
            add(
                ActionItem(
                    Icons.Default.PushPin,
                    stringResource(if (isPinned) R.string.action_unpin else R.string.action_pin),
                    action = { onTogglePinned() },
                )
            )
        }
        // Shows unhide or hide depending on isHidden. The callback decides what toggling does.
        if (onToggleHidden != null) {
            add(
                ActionItem(
                    Icons.Default.VisibilityOff,
                    stringResource(if (isHidden) R.string.action_unhide else R.string.action_hide),
                    action = { onToggleHidden() },
                )
            )
        }
        // When encryptRequiresPro is true, a middle-dot and "Pro" are appended to the translated
        // label. For example, "Encrypt" becomes "Encrypt · Pro". The action still calls onEncrypt
        // in both cases.
        if (onEncrypt != null) {
            val label = stringResource(R.string.action_encrypt)
            add(
                ActionItem(
                    Icons.Default.EnhancedEncryption,
                    if (encryptRequiresPro) "$label \u00b7 Pro" else label,
                    action = { onEncrypt() },
                )
            )
        }
        if (onSendTo != null) {
            add(ActionItem(Icons.AutoMirrored.Filled.Send, stringResource(R.string.action_send_to), action = { onSendTo() }))
        }
        // This label is a fixed English string, not a string resource, so it is not translated.
        if (onShowInFolder != null) {
            add(ActionItem(Icons.Default.FolderOpen, "Show in folder", action = { onShowInFolder() }))
        }
        if (onCopyPath != null) {
            add(ActionItem(Icons.Default.Link, stringResource(R.string.action_copy_path), action = { onCopyPath() }))
        }
        if (onCopy != null) {
            add(ActionItem(Icons.Default.ContentCopy, stringResource(R.string.action_copy), action = { onCopy() }))
        }
        if (onMove != null) {
            add(ActionItem(Icons.AutoMirrored.Filled.DriveFileMove, stringResource(R.string.action_move), action = { onMove() }))
        }
        if (onRename != null) {
            add(ActionItem(Icons.Default.DriveFileRenameOutline, stringResource(R.string.action_rename), action = { onRename() }))
        }
        if (!entry.isDirectory) {
            add(ActionItem(Icons.Default.Share, stringResource(R.string.action_share), action = { onShare() }))
        }
        // Extract appears only for files whose name detectArchiveTypeByName maps to a known
        // ArchiveType. A file with an unrecognised extension gets no Extract entry, even when
        // onExtract is given.
        if (!entry.isDirectory && onExtract != null && detectArchiveTypeByName(entry.name) != ArchiveType.UNKNOWN) {
            add(ActionItem(Icons.Rounded.Unarchive, stringResource(R.string.action_extract), action = { onExtract() }))
        }
        if (!entry.isDirectory && onMoveToVault != null) {
            add(ActionItem(Icons.Default.Lock, stringResource(R.string.action_move_to_vault), action = { onMoveToVault() }))
        }
        if (onCompress != null) {
            add(ActionItem(Icons.Default.Archive, stringResource(R.string.action_compress), action = { onCompress() }))
        }
        // Lock applies only to files. The icon and label switch between unlock and lock based on
        // isLocked.
        if (!entry.isDirectory && onToggleLock != null) {
            add(
                ActionItem(
                    if (isLocked) Icons.Default.LockOpen else Icons.Default.Lock,
                    stringResource(if (isLocked) R.string.action_unlock else R.string.action_lock),
                    action = { onToggleLock() },
                )
            )
        }
        if (onCreateShortcut != null) {
            add(
                ActionItem(Icons.Default.AddToHomeScreen, stringResource(R.string.action_create_shortcut), action = { onCreateShortcut() })
            )
        }
        // Properties comes after the shortcut action and before the file-only Set as, Print and
        // Edit actions.
        add(ActionItem(Icons.Default.Info, stringResource(R.string.action_properties), action = { onProperties() }))
        if (onSetAs != null && !entry.isDirectory) {
            add(ActionItem(Icons.Default.Wallpaper, stringResource(R.string.action_set_as), action = { onSetAs() }))
        }
        if (onPrint != null && !entry.isDirectory) {
            add(ActionItem(Icons.Default.Print, stringResource(R.string.action_print), action = { onPrint() }))
        }
        // Edit is offered only when CategoryMatcher puts the file name in the TEXT or CODE
        // category. Images or archives never get it, whatever onEdit is.
        if (onEdit != null && !entry.isDirectory && CategoryMatcher.categoryOf(entry.name, false).let { it == FileCategory.TEXT || it == FileCategory.CODE }) {
            add(ActionItem(Icons.Default.Edit, stringResource(R.string.action_edit), action = { onEdit() }))
        }
        // Delete is added last and is the only action marked destructive.
        if (onDelete != null) {
            add(
                ActionItem(
                    Icons.Default.Delete,
                    stringResource(R.string.action_delete),
                    isDestructive = true,
                    action = { onDelete() },
                )
            )
        }
    }
    // The entry name is passed as the sheet title.
    GroupedActionSheet(actions, onDismiss, title = entry.name)
}

/**
 * Reads the confirm-delete setting as Compose state. It is recomposed whenever the settings flow
 * emits.
 */
@Composable
fun rememberConfirmDelete(): Boolean {
    val settingsRepository = LocalAppContainer.current.settingsRepository
    // currentSettings is the initial value, so the first composition already has a real value
    // instead of waiting for the flow's first emission.
    val settings by settingsRepository.settings.collectAsStateWithLifecycle(settingsRepository.currentSettings)
    return settings.confirmDelete
}

/**
 * Asks before deleting count items. When the confirm-delete setting is off, no dialog is shown and
 * the deletion is confirmed at once.
 */
@Composable
fun DeleteConfirmDialog(
    count: Int,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // LaunchedEffect(Unit) below captures its lambda only once. rememberUpdatedState makes it call
    // the latest onConfirm even if the caller passes a new lambda on recomposition.
    val currentOnConfirm by rememberUpdatedState(onConfirm)
    // Without confirmation enabled in the settings, delete right away.
    if (!rememberConfirmDelete()) {
        // Keyed on Unit, so the effect runs once each time this branch enters composition, not on
        // every recomposition.
        LaunchedEffect(Unit) {
            currentOnConfirm()
        }
        // Returning here means no AlertDialog is composed while confirmation is disabled.
        return
    }
    // count is passed into the title resource so the title can name how many items are affected.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(stringResource(R.string.delete)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
        title = {
            Text(
                stringResource(R.string.delete_confirm_title, count),
                style = MaterialTheme.typography.headlineSmall,
            )
        },
        text = { Text(stringResource(R.string.delete_confirm_message)) },
        shape = AppShapes.dialog,
        properties = DialogProperties(),
    )
}

/**
 * Dialog with one text field for a new name. It sends the trimmed name to onRename, but only when
 * the rename button is enabled.
 */
@Composable
fun RenameDialog(
    entry: FileEntry,
    onRename: (String) -> Unit,
    onDismiss: () -> Unit,
    initialName: String = entry.name,
) {
    // The field resets to initialName when the entry path or initialName changes. Otherwise text
    // typed for one entry would carry over to the next.
    var newName by remember(entry.path, initialName) { mutableStateOf(initialName) }
    // The button needs three things: a non-blank name, a name that passes FileNameValidator, and a
    // name that differs from the current one. Leaving the name unchanged keeps the button
    // disabled.
    val canRename = newName.isNotBlank() && FileNameValidator.isValid(newName) && newName != entry.name
    // isError on the field below is false for an empty field, so an empty name only disables the
    // button and does not show an error state.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onRename(newName.trim()) }, enabled = canRename) {
                Text(stringResource(R.string.rename))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
        title = { Text(stringResource(R.string.rename_title)) },
        text = {
            OutlinedTextField(
                value = newName,
                onValueChange = { newName = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.new_name)) },
                isError = newName.isNotEmpty() && !FileNameValidator.isValid(newName),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                singleLine = true,
            )
        },
        shape = AppShapes.dialog,
    )
}

/**
 * Dialog for renaming several items with a regular expression. It shows how the first three names
 * would change and sends the raw pattern and replacement strings to onConfirm, not the compiled
 * Regex.
 */
@Composable
fun BatchRenameDialog(
    names: List<String>,
    onConfirm: (String, String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Both fields use plain remember, so they start empty each time the dialog enters composition.
    var pattern by remember { mutableStateOf("") }
    var replacement by remember { mutableStateOf("") }
    // The pattern is compiled again only when it changes. A blank pattern or one that Regex
    // rejects gives null, and that null drives both the disabled button and the error state.
    val regex = remember(pattern) {
        if (pattern.isBlank()) null else runCatching { Regex(pattern) }.getOrNull()
    }
    // The pattern must compile before confirming is allowed. An empty replacement is accepted,
    // which removes the matched text.
    val canRename = pattern.isNotBlank() && regex != null
    // The preview is kept until the pattern, replacement or compiled regex changes.
    val previews = remember(pattern, replacement, regex) {
        if (regex == null) {
            emptyList()
        } else {
            // Only the first three names are previewed. If replace throws, for example because of
            // a group reference that the pattern does not have, the original name is shown
            // instead. With pattern IMG_ and replacement Photo_, "IMG_01.jpg" previews as
            // "Photo_01.jpg".
            names.take(3).map { name ->
                name to runCatching { regex.replace(name, replacement) }.getOrDefault(name)
            }
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm(pattern, replacement) }, enabled = canRename) {
                Text(stringResource(R.string.rename))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
        title = { Text(stringResource(R.string.batch_rename_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.medium)) {
                // names.size is shown so the user sees how many items the rename will touch, even
                // though only three are previewed.
                Text(
                    stringResource(R.string.batch_rename_count, names.size),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The field is marked as an error only when something is typed and it fails to
                // compile.
                OutlinedTextField(
                    value = pattern,
                    onValueChange = { pattern = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.batch_find_pattern)) },
                    isError = pattern.isNotBlank() && regex == null,
                    singleLine = true,
                )
                OutlinedTextField(
                    value = replacement,
                    onValueChange = { replacement = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.batch_replacement)) },
                    singleLine = true,
                )
                // The preview heading and rows are shown only when the regex is valid.
                if (previews.isNotEmpty()) {
                    Text(
                        stringResource(R.string.batch_rename_preview),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // Each row shows the current and new name joined by an arrow, cut to one line
                    // with an ellipsis.
                    for ((current, renamed) in previews) {
                        Text(
                            "$current  \u2192  $renamed",
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        },
        shape = AppShapes.dialog,
    )
}

/**
 * Bottom sheet for extracting an archive. It has three states, chosen by result and by running:
 * the input form, progress, and the outcome (success or failure). All real work happens through
 * the callbacks. The sheet only shows what it is given.
 */
@Composable
fun ExtractSheet(
    entry: FileEntry,
    isRunning: Boolean,
    progress: ExtractProgress?,
    result: ExtractResult?,
    onExtract: (String?) -> Unit,
    onRetry: () -> Unit,
    onOpenOutput: (String) -> Unit,
    onDismiss: () -> Unit,
    targetDir: String? = null,
    onPickTarget: (() -> Unit)? = null,
    targetError: String? = null,
    openAfterExtract: Boolean = false,
    onOpenAfterExtractChange: ((Boolean) -> Unit)? = null,
) {
    // Running means a job exists and has no result yet. rememberUpdatedState lets the
    // confirmValueChange lambda, which is captured when the sheet state is created, read the
    // current value.
    val running by rememberUpdatedState(isRunning && result == null)
    // The sheet cannot be swiped away while the extraction is running.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { !running },
    )
    // Used to run the suspending hide animation before the sheet tells its caller to dismiss it.
    val scope = rememberCoroutineScope()
    // The folder name survives recreation and is tied to the archive path, so each archive starts
    // with an empty name.
    var outputName by rememberSaveable(entry.path) { mutableStateOf("") }
    // Lets the inner vertical scroll work with the sheet's own drag handling.
    val nestedScrollConnection = rememberNestedScrollInteropConnection()

    // Hides the sheet first. It then runs the optional follow-up and finally calls onDismiss, so
    // the caller removes the sheet only after the hide animation ends.
    fun dismissAfterHiding(afterHide: (() -> Unit)? = null) {
        scope.launch {
            sheetState.hide()
            afterHide?.invoke()
            onDismiss()
        }
    }

    // Outside taps and back presses are ignored while extraction runs. Once a result exists, they
    // dismiss the sheet normally.
    ModalBottomSheet(
        onDismissRequest = { if (!running) onDismiss() },
        sheetState = sheetState,
        shape = AppShapes.dialog,
    ) {
        // imePadding keeps the folder-name field above the keyboard, and verticalScroll keeps tall
        // content reachable.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .nestedScroll(nestedScrollConnection)
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = Spacing.large)
                .padding(bottom = Spacing.extraLarge),
            verticalArrangement = Arrangement.spacedBy(Spacing.small),
        ) {
            Text(stringResource(R.string.extract_title), style = MaterialTheme.typography.titleLarge)
            Text(
                entry.name,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Once a result exists it takes priority over the form and the progress views. Retry
            // sends the sheet back to the null branch.
            when (result) {
                is ExtractResult.Success -> {
                    // Only the last segment of the output path is shown. For "/x/y/Photos", the
                    // message names "Photos".
                    Text(
                        stringResource(R.string.extract_done_message, File(result.outputPath).name),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Open folder hides the sheet, then opens the output path, then dismisses.
                    Button(
                        onClick = { dismissAfterHiding { onOpenOutput(result.outputPath) } },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.open_folder)) }
                    TextButton(
                        onClick = { dismissAfterHiding() },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.done)) }
                }

                is ExtractResult.Failure -> {
                    // A failure shows its message text in the error colour.
                    Text(
                        result.message,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Retry does not hide the sheet. The caller is expected to clear its state so
                    // the form returns.
                    Button(onClick = onRetry, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.retry))
                    }
                    TextButton(
                        onClick = { dismissAfterHiding() },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.close)) }
                }

                // No result yet: either the progress view or the form, depending on running.
                null -> {
                    if (running) {
                        // A determinate bar is used only when the total is known and above zero,
                        // which also prevents division by zero.
                        if (progress != null && progress.totalEntries > 0) {
                            // The fraction is clamped to 0..1. For example, 30 of 120 entries
                            // gives 0.25, and a completed count above the total still shows a full
                            // bar.
                            LinearProgressIndicator(
                                progress = {
                                    (progress.completedEntries.toFloat() / progress.totalEntries).coerceIn(0f, 1f)
                                },
                                modifier = Modifier.fillMaxWidth(),
                            )
                            Text(
                                stringResource(
                                    R.string.extract_progress_count,
                                    progress.completedEntries,
                                    progress.totalEntries,
                                ),
                                style = MaterialTheme.typography.labelLarge,
                            )
                        } else {
                            // With no usable total, an indeterminate bar is shown instead.
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        }
                        // The current entry name is shown when known. Otherwise the preparing text
                        // is shown.
                        Text(
                            progress?.currentEntry ?: stringResource(R.string.extract_preparing),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        Text(
                            stringResource(R.string.extract_background_hint),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    } else {
                        // The target card appears only when the caller gives a target folder.
                        // Without onPickTarget, the card has no Change button.
                        if (targetDir != null) {
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = AppShapes.card,
                                color = MaterialTheme.colorScheme.surfaceVariant,
                            ) {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(Spacing.small),
                                    horizontalArrangement = Arrangement.spacedBy(Spacing.small),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Icon(
                                        Icons.Default.FolderOpen,
                                        contentDescription = null,
                                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(
                                            stringResource(R.string.extract_target_label),
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.labelLarge,
                                        )
                                        // displayPath shortens paths under the internal storage
                                        // root, and the text may wrap to two lines.
                                        Text(
                                            displayPath(targetDir),
                                            overflow = TextOverflow.Visible,
                                            maxLines = 2,
                                            style = MaterialTheme.typography.bodyMedium,
                                        )
                                        // An error from the folder picker is shown below the path
                                        // in the error colour.
                                        if (targetError != null) {
                                            Text(
                                                targetError,
                                                color = MaterialTheme.colorScheme.error,
                                                style = MaterialTheme.typography.bodySmall,
                                            )
                                        }
                                    }
                                    if (onPickTarget != null) {
                                        TextButton(onClick = onPickTarget) { Text(stringResource(R.string.change)) }
                                    }
                                }
                            }
                        }
                        OutlinedTextField(
                            value = outputName,
                            onValueChange = { outputName = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(stringResource(R.string.extract_folder_name)) },
                            singleLine = true,
                        )
                        // The open-after-extract row appears only when a change handler is given.
                        // Tapping anywhere on the row flips the value, the same as the switch.
                        if (onOpenAfterExtractChange != null) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { onOpenAfterExtractChange(!openAfterExtract) },
                                horizontalArrangement = Arrangement.spacedBy(Spacing.small),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        stringResource(R.string.extract_open_after_title),
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                    Text(
                                        stringResource(R.string.extract_open_after_summary),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                                // The switch does not hold the value itself. The new value goes to
                                // the caller, which feeds it back as openAfterExtract.
                                Switch(checked = openAfterExtract, onCheckedChange = onOpenAfterExtractChange)
                            }
                        }
                        // A blank folder name is sent as null, which tells the caller to extract
                        // straight into the target folder.
                        Button(
                            onClick = { onExtract(if (outputName.isBlank()) null else outputName) },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(stringResource(R.string.extract)) }
                    }
                }
            }
        }
    }
}

/**
 * Connects ExtractSheet to the transfer manager. It enqueues the extraction, finds the job by id
 * in the transfers flow, and turns the job's status into progress and a result. It also keeps the
 * target folder, folder-picker errors and the open-after-extract setting.
 */
@Composable
fun ExtractSheetHost(
    entry: FileEntry,
    onOpenOutput: (String) -> Unit,
    onDismiss: () -> Unit,
    password: String? = null,
) {
    val container = LocalAppContainer.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The list of all transfer jobs, collected with the lifecycle so updates stop while the screen
    // is stopped.
    val jobs by container.transferManager.transfers.collectAsStateWithLifecycle()
    // The id of the enqueued job is saved per archive path, so after recreation the sheet finds
    // the same job again.
    var jobId by rememberSaveable(entry.path) { mutableStateOf<String?>(null) }
    // The job is null when no id exists yet or when the id is no longer in the transfer list.
    val job = jobId?.let { id -> jobs.firstOrNull { it.id == id } }
    // The settings start as null here, so openAfterExtract reads as false until the first emission
    // arrives.
    val settings by container.settingsRepository.settings.collectAsStateWithLifecycle(initialValue = null)
    val openAfterExtract = settings?.extractOpenFolder ?: false
    // Extract next to the archive unless it lives in the app cache.
    val defaultTarget = remember(entry.path) {
        // A file with no parent, or a parent under the app cache folder, falls back to the
        // Downloads folder.
        val parent = File(entry.path).parentFile
        // The check is a plain prefix match on the cache folder's absolute path.
        val insideCache = parent != null && parent.absolutePath.startsWith(context.cacheDir.absolutePath)
        if (parent != null && !insideCache) parent.absolutePath else getDownloadsDirectory().absolutePath
    }
    // Starts at the default target and is saved per archive path, so a picked folder survives
    // recreation.
    var targetDir by rememberSaveable(entry.path) { mutableStateOf(defaultTarget) }
    // Plain remember, so a picker error is not kept across recreation.
    var targetError by remember { mutableStateOf<String?>(null) }
    // Opens the system folder picker. A cancelled pick returns null and changes nothing.
    val pickTarget = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Only pickers that readMetadataPath can map to a writable local folder are accepted. Any
        // other choice keeps the old target and sets the error text.
        val path = readMetadataPath(uri)
        if (path != null) {
            targetDir = path
            targetError = null
        } else {
            targetError = context.getString(R.string.extract_folder_not_writable)
        }
    }
    // With no job id, progress is null. A job that is missing or still queued gives 0 of 0, and
    // the sheet then shows an indeterminate bar with the archive name.
    val progress = if (jobId != null) {
        when {
            job == null || job.status == TransferStatus.QUEUED -> ExtractProgress(0, 0, entry.name)
            // While the job is not finished, its moved and total counters become the completed and
            // total counts, converted to Int, and its current name is shown.
            !job.isFinished -> ExtractProgress(
                job.movedBytes.toInt(),
                job.totalBytes.toInt(),
                job.currentName,
            )
            else -> null
        }
    } else {
        null
    }
    // The result comes only from the job's status: completed, failed or cancelled. Any other
    // status leaves the result null, so the sheet keeps showing progress.
    val result = if (job == null) {
        null
    } else {
        when (job.status) {
            // When the job has no output path, the archive's own path is used instead.
            TransferStatus.COMPLETED -> ExtractResult.Success(job.outputPath ?: entry.path)
            TransferStatus.FAILED -> ExtractResult.Failure(job.error ?: stringResource(R.string.extract_failed))
            TransferStatus.CANCELLED -> ExtractResult.Failure(stringResource(R.string.extract_cancelled))
            else -> null
        }
    }
    // Only a successful result gives an output path for the auto-open effect below.
    val outputPath = (result as? ExtractResult.Success)?.outputPath
    // Keyed on the output path and the setting, so the folder opens once when success arrives with
    // the setting on. It also opens if the setting is turned on after success.
    LaunchedEffect(outputPath, openAfterExtract) {
        if (outputPath != null && openAfterExtract) {
            onOpenOutput(outputPath)
        }
    }
    // isRunning is true as soon as a job id exists. ExtractSheet itself treats a present result as
    // no longer running.
    ExtractSheet(
        entry = entry,
        isRunning = jobId != null,
        progress = progress,
        result = result,
        onExtract = { name -> jobId = container.transferManager.enqueueExtract(entry.path, name?.let { File(targetDir, it).path } ?: targetDir, password) },
        onRetry = { jobId = null },
        onOpenOutput = onOpenOutput,
        onDismiss = onDismiss,
        targetDir = targetDir,
        onPickTarget = { pickTarget.launch(null) },
        targetError = targetError,
        openAfterExtract = openAfterExtract,
        onOpenAfterExtractChange = { enabled ->
            scope.launch { container.settingsRepository.setExtractOpenFolder(enabled) }
        },
    )
}

/**
 * Bottom sheet showing an entry's name, location, type, size, dates, MIME type and, once loaded,
 * FileDetails. For plain files it also shows a SHA-256 hash. Slow values show a calculating text
 * until their background work finishes.
 */
@Composable
fun PropertiesSheet(
    entry: FileEntry,
    onDismiss: () -> Unit,
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val context = LocalContext.current
    // produceState is keyed on the path. loadDetails, which may walk a whole folder tree, runs on
    // the IO dispatcher, and details stays null until it returns.
    val details by produceState<FileDetails?>(initialValue = null, entry.path) {
        value = withContext(Dispatchers.IO) { loadDetails(context, entry) }
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = AppShapes.dialog,
    ) {
        // The height is capped and the content scrolls, so long property lists fit inside the
        // sheet.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 560.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Spacing.large)
                .padding(bottom = Spacing.extraLarge),
            verticalArrangement = Arrangement.spacedBy(Spacing.medium),
        ) {
            Text(stringResource(R.string.action_properties), style = MaterialTheme.typography.titleLarge)
            PropertyLine(stringResource(R.string.property_name), entry.name)
            // The location is everything before the last slash. "/a/b.txt" gives "/a". A name with
            // no slash, or a path like "/b", gives an empty string and is shown as a dash.
            val parent = entry.path.substringBeforeLast('/', "")
            PropertyLine(stringResource(R.string.property_location), if (parent.isBlank()) "\u2014" else parent)
            PropertyLine(stringResource(R.string.property_path), entry.path)
            PropertyLine(
                stringResource(R.string.property_type),
                if (entry.isDirectory) {
                    stringResource(R.string.type_folder)
                } else {
                    stringResource(categoryLabel(entry.category))
                },
            )
            // For folders, the contents and the total size come from details, because the entry's
            // own size does not cover its children.
            if (entry.isDirectory) {
                val loaded = details
                PropertyLine(
                    stringResource(R.string.property_contents),
                    when {
                        loaded == null -> stringResource(R.string.contents_calculating)
                        // 20000 matches the item cap that loadDetails uses before it stops walking
                        // and sets truncated.
                        loaded.truncated -> stringResource(
                            R.string.contents_truncated,
                            loaded.fileCount,
                            loaded.folderCount,
                            20000,
                        )
                        else -> stringResource(R.string.contents_summary, loaded.fileCount, loaded.folderCount)
                    },
                )
                PropertyLine(
                    stringResource(R.string.property_size),
                    details?.let { FormatHelper.formatFileSize(it.totalSize) } ?: stringResource(R.string.size_calculating),
                )
            } else {
                // For files, the size is taken straight from the entry and does not wait for
                // details.
                PropertyLine(stringResource(R.string.property_size), FormatHelper.formatFileSize(entry.sizeBytes))
            }
            PropertyLine(stringResource(R.string.property_modified), FormatHelper.formatDateTime(entry.lastModified))
            // The created line appears only when creationTime found a value.
            details?.createdAt?.let { createdAt ->
                PropertyLine(stringResource(R.string.property_created), FormatHelper.formatDateTime(createdAt))
            }
            entry.mimeType?.let { mimeType ->
                PropertyLine(stringResource(R.string.property_mime_type), mimeType)
            }
            // The owner, group, permissions, media and access lines appear only after the details
            // have loaded.
            details?.let { loaded ->
                val unknown = stringResource(R.string.property_unknown)
                loaded.mediaInfo?.let { mediaInfo ->
                    PropertyLine(stringResource(R.string.property_media), mediaInfo)
                }
                PropertyLine(stringResource(R.string.property_owner), loaded.owner ?: unknown)
                PropertyLine(stringResource(R.string.property_group), loaded.group ?: unknown)
                loaded.permissions?.let { permissions ->
                    PropertyLine(stringResource(R.string.property_permissions), permissions)
                }
                val readable = stringResource(R.string.access_read)
                val writable = stringResource(R.string.access_write)
                val hidden = stringResource(R.string.access_hidden)
                val none = stringResource(R.string.access_none)
                val accessLabel = stringResource(R.string.property_access)
                // Lists the read, write and hidden flags that are set. When none are set, the
                // single "none" label is used. Several flags are joined with a middle dot.
                val flags = buildList {
                    if (loaded.canRead) add(readable)
                    if (loaded.canWrite) add(writable)
                    if (loaded.hidden) add(hidden)
                }
                PropertyLine(accessLabel, flags.ifEmpty { listOf(none) }.joinToString(" \u00b7 "))
            }
            // The hash is computed only for non-directory entries whose source is EntryKind.FILE,
            // because it reads the path directly with java.io.File.
            if (!entry.isDirectory && entry.source == EntryKind.FILE) {
                // Reset to null whenever the entry path changes, so an old hash is never shown for
                // a new file.
                var sha256 by remember(entry.path) { mutableStateOf<String?>(null) }
                LaunchedEffect(entry.path) {
                    sha256 = withContext(Dispatchers.IO) {
                        runCatching {
                            // The file is streamed through the digest in buffer-sized chunks, so a
                            // large file is never loaded into memory all at once.
                            val digest = MessageDigest.getInstance("SHA-256")
                            File(entry.path).inputStream().use { input ->
                                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                                // read returns -1 at end of stream, which ends the loop. A read of
                                // zero bytes just repeats.
                                var read = input.read(buffer)
                                while (read >= 0) {
                                    digest.update(buffer, 0, read)
                                    read = input.read(buffer)
                                }
                            }
                            // Each digest byte is formatted as two lowercase hex digits, giving a
                            // 64-character string for SHA-256.
                            digest.digest().joinToString("") { "%02x".format(it) }
                        }.getOrNull()
                    }
                }
                PropertyLine("SHA-256", sha256 ?: stringResource(R.string.hash_calculating))
            }
        }
    }
}

/**
 * A label above its value, the layout used by every line in PropertiesSheet.
 */
@Composable
fun PropertyLine(label: String, value: String) {
    Column {
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
        Text(value, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Asks for the password of a protected archive. The button stays disabled until something other
 * than whitespace is typed, and the text is sent untrimmed.
 */
@Composable
fun ProtectedZipDialog(
    fileName: String,
    onSubmit: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Plain remember, so the typed password is not saved across recreation.
    var password by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSubmit(password) }, enabled = password.isNotBlank()) {
                Text(stringResource(R.string.unlock))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
        title = { Text(stringResource(R.string.protected_zip_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.medium)) {
                Text(
                    stringResource(R.string.protected_zip_message, fileName),
                    style = MaterialTheme.typography.bodyMedium,
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.password)) },
                    singleLine = true,
                )
            }
        },
        shape = AppShapes.dialog,
    )
}

/**
 * Builds an "rwxr-x---" style string from a set of POSIX permissions.
 */
fun formatPermissions(permissions: Set<PosixFilePermission>): String {
    // This relies on PosixFilePermission's declaration order: owner, then group, then others, each
    // as read, write, execute. That order lines up with these nine letters. A set with owner read
    // and write and group read gives "rw-r-----".
    val chars = charArrayOf('r', 'w', 'x', 'r', 'w', 'x', 'r', 'w', 'x')
    return PosixFilePermission.entries
        .mapIndexed { index, permission -> if (permissions.contains(permission)) chars[index] else '-' }
        .joinToString("")
}

/**
 * Makes paths under the primary external storage root shorter to read. Any other path is returned
 * unchanged.
 */
fun displayPath(path: String): String {
    // If the platform returns no storage root, the path is shown as it is.
    val internalRoot = Environment.getExternalStorageDirectory()?.absolutePath ?: return path
    if (path == internalRoot) return "Internal storage"
    // The trailing slash in the prefix stops a sibling such as "<root>1" from matching.
    // "<root>/Download/a" becomes "Internal storage / Download / a".
    if (path.startsWith("$internalRoot/")) {
        return "Internal storage / " + path.removePrefix("$internalRoot/").split('/').joinToString(" / ")
    }
    return path
}

/**
 * Returns the Downloads folder under external storage, creating it if needed.
 */
fun getDownloadsDirectory(): File {
    val downloads = File(
        Environment.getExternalStorageDirectory(),
        Environment.DIRECTORY_DOWNLOADS
    )
    // mkdirs returning false means the folder could not be created. In that case the storage root
    // itself is returned.
    return when {
        downloads.isDirectory -> downloads
        downloads.mkdirs() -> downloads
        else -> Environment.getExternalStorageDirectory()
    }
}

/**
 * Finds a creation time in milliseconds. It tries the file attributes first, then the media
 * store's date_added, and returns null when neither gives a positive value.
 */
fun creationTime(context: Context, file: File, attributes: BasicFileAttributes?): Long? {
    if (attributes != null) {
        val created = attributes.creationTime().toMillis()
        val modified = attributes.lastModifiedTime().toMillis()
        // A creation time equal to the modified time, or not above zero, is treated as unknown,
        // and the media store is asked instead.
        if (created > 0L && created != modified) return created
    }
    // Fall back to the date the media store recorded for the file.
    val added = runCatching {
        // The media store row is matched by absolute path through the _data column. date_added is
        // stored in seconds, so it is multiplied by 1000. Query errors or a missing row give null.
        context.contentResolver.query(
            MediaStore.Files.getContentUri("external"),
            arrayOf("date_added"),
            "_data = ?",
            arrayOf(file.absolutePath),
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) * 1000L else null
        }
    }.getOrNull()
    return if (added != null && added > 0L) added else null
}

/**
 * Collects everything PropertiesSheet shows beyond the entry itself. It reads POSIX attributes
 * without following links, counts a folder's contents, and gets the access flags, media summary
 * and creation time. It blocks, so callers run it off the main thread.
 */
fun loadDetails(context: Context, entry: FileEntry): FileDetails {
    val file = File(entry.path)
    // Any failure to read the attributes, for example on a filesystem without POSIX support,
    // leaves attributes null. Owner, group and permissions then come out null too.
    val attributes = runCatching {
        Files.readAttributes(file.toPath(), PosixFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
    }.getOrNull()
    val truncated: Boolean
    var folderCount: Int
    var totalSize: Long
    var fileCount: Int
    if (entry.isDirectory) {
        // Depth-first walk: removeLast takes the most recently added folder. The starting folder
        // is not counted in folderCount.
        val pending = ArrayDeque(listOf(file))
        // Holds canonical paths of folders already queued, so a folder reached twice is counted
        // and walked only once.
        val visited = HashSet<String>()
        totalSize = 0L
        fileCount = 0
        folderCount = 0
        // Every exit sets truncated. An empty queue means the walk finished, and reaching the cap
        // means it stopped early.
        while (true) {
            if (pending.isEmpty()) {
                truncated = false
                break
            }
            // The cap is checked once per folder, not once per child. With 19990 items counted and
            // a next folder of 50 children, the totals reach 20040 before the walk stops.
            if (fileCount + folderCount >= 20000) {
                truncated = true
                break
            }
            // listFiles returns null for a folder that cannot be read. That folder is skipped
            // without stopping the walk.
            val children = pending.removeLast().listFiles() ?: continue
            for (child in children) {
                if (child.isDirectory) {
                    // Canonical paths keep symlinked folders from being walked twice.
                    val key = runCatching { child.canonicalPath }.getOrNull() ?: child.absolutePath
                    // add returns false for a path already seen, so that folder is neither counted
                    // nor queued again.
                    if (visited.add(key)) {
                        folderCount++
                        pending.addLast(child)
                    }
                } else {
                    // Every non-directory child counts as a file, and its length is added to the
                    // total.
                    fileCount++
                    totalSize += child.length()
                }
            }
        }
    } else {
        // For a file, the entry's own size is used, and the item counts stay at zero.
        totalSize = entry.sizeBytes
        fileCount = 0
        folderCount = 0
        truncated = false
    }
    val owner = attributes?.owner()?.name
    val group = attributes?.group()?.name
    val permissions = attributes?.permissions()?.let { formatPermissions(it) }
    // Failures from the access checks are read as "not allowed".
    val canRead = runCatching { file.canRead() }.getOrDefault(false)
    val canWrite = runCatching { file.canWrite() }.getOrDefault(false)
    // A name starting with a dot is the only thing that marks an entry hidden here.
    val hidden = entry.name.startsWith('.')
    // Media info is read only for files. Folders skip it.
    val mediaInfo = if (entry.isDirectory) null else mediaSummary(entry)
    // The creation time is looked up only for entries whose source is EntryKind.FILE.
    val createdAt = if (entry.source == EntryKind.FILE) creationTime(context, file, attributes) else null
    return FileDetails(
        owner,
        group,
        permissions,
        canRead,
        canWrite,
        hidden,
        fileCount,
        folderCount,
        totalSize,
        truncated,
        mediaInfo,
        createdAt,
    )
}

/**
 * Builds a short media line from the entry's category: pixel size for images, and size, duration
 * and bitrate for video and audio. Any exception or other category gives null.
 */
fun mediaSummary(entry: FileEntry): String? = runCatching {
    when (entry.category) {
        FileCategory.IMAGE -> {
            val options = BitmapFactory.Options()
            // With inJustDecodeBounds set, only the header is read to fill outWidth and outHeight.
            // No bitmap is allocated.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(entry.path, options)
            val width = options.outWidth
            val height = options.outHeight
            // Width and height stay at or below zero when the file could not be decoded. That case
            // gives null.
            if (width > 0 && height > 0) "$width \u00d7 $height" else null
        }

        // Audio and video share one path. Audio files usually have no width or height, so only
        // duration and bitrate appear.
        FileCategory.VIDEO, FileCategory.AUDIO -> {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(entry.path)
                // The duration is in milliseconds and shown as minutes and seconds without hours.
                // 125000 ms becomes "2:05", and 3725000 ms becomes "62:05".
                val duration = readMetadata(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull()
                    ?.let { millis ->
                        val seconds = millis / 1000L
                        String.format("%d:%02d", seconds / 60L, seconds % 60L)
                    }
                // Width and height are added only when both exist, as the raw metadata strings.
                val width = readMetadata(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                val height = readMetadata(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                // Bitrate is in bits per second and divided by 1000. 128000 becomes "128 kbps".
                val bitrate = readMetadata(retriever, MediaMetadataRetriever.METADATA_KEY_BITRATE)?.toLongOrNull()
                val parts = buildList {
                    if (width != null && height != null) add("$width \u00d7 $height")
                    if (duration != null) add(duration)
                    if (bitrate != null) add("${bitrate / 1000L} kbps")
                }
                // The parts that exist are joined with middle dots. If none exist, the result is
                // null.
                parts.ifEmpty { null }?.joinToString(" \u00b7 ")
            } finally {
                // release is always attempted, even after an exception, and any error from release
                // is ignored.
                runCatching { retriever.release() }
            }
        }

        else -> null
    }
}.getOrNull()

/**
 * Returns the value for one metadata key, or null when the file does not have that key.
 */
fun readMetadata(retriever: MediaMetadataRetriever, key: Int): String? {
    return retriever.extractMetadata(key)
}

/**
 * Maps a folder-picker tree URI from the external storage documents provider to a local folder
 * path. Returns null for other providers, unknown volumes, or folders that are missing or not
 * writable.
 */
fun readMetadataPath(uri: Uri): String? {
    return runCatching {
        // The early returns inside runCatching leave readMetadataPath directly, and any exception
        // also gives null.
        if (uri.authority != "com.android.externalstorage.documents") return null
        val treeDocumentId = DocumentsContract.getTreeDocumentId(uri) ?: return null
        // A tree document id has the form volume:relative/path. "primary:Download" gives the
        // volume "primary" and the path "Download".
        val storageType = treeDocumentId.substringBefore(':')
        val relativePath = treeDocumentId.substringAfter(':', "")
        // The primary volume maps to the external storage root. Any other named volume maps to a
        // folder of that name under /storage.
        val storageRoot = when {
            storageType.equals("primary", ignoreCase = true) -> {
                Environment.getExternalStorageDirectory()
            }
            storageType.isBlank() -> return null
            else -> File("/storage/$storageType")
        }
        // An empty relative path means the volume root itself was picked.
        val directory = if (relativePath.isBlank()) {
            storageRoot
        } else {
            File(storageRoot, relativePath)
        }
        // The path is returned only if it exists as a folder and the app can write to it.
        directory.takeIf { it.isDirectory && it.canWrite() }?.absolutePath
    }.getOrNull()
}
