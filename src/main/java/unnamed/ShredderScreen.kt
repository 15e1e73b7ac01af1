/*
 * Composable screen for browsing a folder, ticking files and permanently shredding them with one
 * or three passes through FileShredder. A folder comes from the picker dialog or from tapping
 * directory rows, and produceState lists it on the IO dispatcher. Ticked files collect as absolute
 * paths in selectedPaths; the bottom button opens a confirmation dialog whose confirm action calls
 * shred(). shred() runs the shred in a coroutine, pushes progress into the bottom bar and then
 * updates the media scanner and storage indexes. Afterwards it drops the shredded paths from the
 * selection and bumps refreshKey so the listing reloads. While isShredding is true, back
 * navigation and the browsing controls are disabled.
 */
package unnamed

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun ShredderScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val appContainer = LocalAppContainer.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Saved across recreation; null means no folder has been chosen yet, which leaves only the
    // intro item in the list.
    val currentPath = rememberSaveable { createPathState() }
    val isPickerOpen = remember { mutableStateOf(false) }
    // Holds absolute paths, so entries stay selected while the user moves to other folders and are
    // all counted and shredded together; plain remember, so unlike the path it is lost on
    // recreation.
    val selectedPaths = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Holds the pass count handed to FileShredder.shred, one of the two values offered by the
    // segmented buttons (1 or 3).
    val selectedTab = rememberSaveable { createTabState() }
    val isDialogOpen = remember { mutableStateOf(false) }
    val isShredding = remember { mutableStateOf(false) }
    // progress and total are the two values from the shred callback; the bottom bar shows them
    // through formatFileSize and divides them for the progress bar.
    val progress = remember { mutableLongStateOf(0L) }
    val total = remember { mutableLongStateOf(0L) }
    // Bumped after each shred so produceState lists the same folder again and shows what is left.
    val refreshKey = remember { mutableIntStateOf(0) }

    fun shred() {
        // The selection is copied here, so toggling rows while the coroutine runs does not change
        // which files this run shreds.
        val paths = selectedPaths.value.toList()
        if (paths.isEmpty()) return

        isShredding.value = true
        progress.longValue = 0L
        // total starts at 1 so the bar computes 0/1 = 0 rather than 0/0 = NaN before the first
        // callback arrives.
        total.longValue = 1L

        scope.launch {
            // The shred and its index updates run to completion even if the screen goes away.
            val plan = withContext(NonCancellable) {
                val result = FileShredder.shred(paths, selectedTab.intValue) { current, max ->
                    progress.longValue = current
                    // A reported max of 0 is raised to 1 for the same reason, keeping the division
                    // in the progress bar finite.
                    total.longValue = max.coerceAtLeast(1L)
                }

                // The indexes are touched only for paths that were actually shredded; the storage
                // step is wrapped in runCatching, so an exception there is dropped and the result
                // is still returned and the UI reset.
                if (result.shredded.isNotEmpty()) {
                    appContainer.mediaScanner.scanFiles(result.shredded)
                    appContainer.mediaScanner.forgetFiles(result.shredded)
                    runCatching { appContainer.storage.invalidatePaths(result.shredded) }
                }
                result
            }

            // Only shredded paths leave the selection; with a, b, c selected and b failing, the
            // selection becomes {b}, ready for a retry.
            selectedPaths.value = selectedPaths.value - plan.shredded.toSet()
            // Clearing the flag re-enables back navigation, row clicks and the pass and shred
            // controls.
            isShredding.value = false
            refreshKey.intValue += 1

            // When anything failed the snackbar reports only the failure count; two shredded and
            // one failed shows shred_failed with 1.
            val resultMsg = if (plan.failed.isEmpty()) {
                context.getString(
                    R.string.shred_done,
                    plan.shredded.size,
                )
            } else {
                context.getString(
                    R.string.shred_failed,
                    plan.failed.size,
                )
            }
            snackbarHostState.showSnackbar(resultMsg)
        }
    }

    // Back navigation is blocked while files are being shredded.
    BackHandler(enabled = isShredding.value) {}

    // Reruns whenever the path or refreshKey changes and yields null while loading or when no path
    // is set. listFiles returning null is treated as an empty folder. Dot-prefixed names are
    // hidden, and directories sort before files because false orders before true. Names then
    // compare lowercase in Locale.ROOT, so files b.txt and dirs A, c list as A, c, b.txt.
    val files = produceState<List<File>?>(null, currentPath.value, refreshKey.intValue) {
        value = currentPath.value?.let { path ->
            withContext(Dispatchers.IO) {
                (File(path).listFiles() ?: emptyArray())
                    .filter { !it.name.startsWith('.') }
                    .sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase(Locale.ROOT) }))
            }
        }
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                TopAppBar(
                    title = { Text(stringResource(R.string.shredder_title)) },
                    navigationIcon = {
                        IconButton(
                            onClick = onBack,
                            shapes = IconButtonDefaults.shapes(),
                            enabled = !isShredding.value,
                        ) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                        }
                    },
                    colors = topBarColors(),
                )
            }
        },
        bottomBar = {
            Surface(color = MaterialTheme.colorScheme.surfaceContainer) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(horizontal = Dimens.screenPadding, vertical = Dimens.itemSpacing),
                    verticalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
                ) {
                    if (isShredding.value) {
                        // The fraction is clamped to 0..1; progress 512 of total 1024 gives 0.5.
                        LinearProgressIndicator(
                            progress = { (progress.longValue.toFloat() / total.longValue).coerceIn(0f, 1f) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Text(
                            text = stringResource(
                                R.string.shred_progress,
                                FormatHelper.formatFileSize(progress.longValue),
                                FormatHelper.formatFileSize(total.longValue),
                            ),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else {
                        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                            // Each pair maps a pass count to its label; the index and the count of
                            // 2 give the segment its position-dependent shape.
                            listOf(1 to R.string.shred_passes_one, 3 to R.string.shred_passes_three)
                                .forEachIndexed { index, (passes, labelRes) ->
                                    SegmentedButton(
                                        selected = selectedTab.intValue == passes,
                                        onClick = { selectedTab.intValue = passes },
                                        shape = SegmentedButtonDefaults.itemShape(index, 2),
                                        label = { Text(stringResource(labelRes)) },
                                    )
                                }
                        }
                        // Opens the confirmation dialog instead of shredding directly; it is
                        // disabled while nothing is selected, and shred() also returns early on an
                        // empty selection.
                        Button(
                            onClick = { isDialogOpen.value = true },
                            shapes = ButtonDefaults.shapes(),
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 52.dp),
                            enabled = selectedPaths.value.isNotEmpty(),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.error,
                                contentColor = MaterialTheme.colorScheme.onError,
                            ),
                        ) {
                            Icon(Icons.Default.DeleteForever, contentDescription = null)
                            Text(
                                text = stringResource(R.string.shred_selected_count, selectedPaths.value.size),
                                modifier = Modifier.padding(start = ButtonDefaults.IconSpacing),
                            )
                        }
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = Dimens.screenPadding,
                top = innerPadding.calculateTopPadding() + Dimens.itemSpacing,
                end = Dimens.screenPadding,
                bottom = innerPadding.calculateBottomPadding() + Dimens.screenPadding,
            ),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            item(key = "intro") {
                Column(
                    modifier = Modifier.padding(bottom = Dimens.sectionSpacing),
                    verticalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
                ) {
                    Text(
                        text = stringResource(R.string.shredder_description),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Surface(
                        shape = AppShapes.medium,
                        color = MaterialTheme.colorScheme.outlineVariant,
                    ) {
                        Text(
                            text = stringResource(R.string.shredder_warning),
                            modifier = Modifier.padding(Dimens.itemSpacing),
                        )
                    }
                    // Disabled during a shred so the folder cannot change mid-run; its label is
                    // the current folder's last name segment or the choose_folder prompt.
                    OutlinedButton(
                        onClick = { isPickerOpen.value = true },
                        shapes = ButtonDefaults.shapes(),
                        enabled = !isShredding.value,
                    ) {
                        Icon(Icons.Default.FolderOpen, contentDescription = null)
                        Text(
                            text = currentPath.value?.let { File(it).name }
                                ?: stringResource(R.string.choose_folder),
                            modifier = Modifier.padding(start = ButtonDefaults.IconSpacing),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
            }

            val path = currentPath.value
            val children = files.value
            // Three states: a path with loaded children shows the listing, a path still loading
            // shows a spinner, and no path shows only the intro.
            if (path != null && children != null) {
                item(key = "up") {
                    // parentFile is null at the filesystem root, which disables the up button; it
                    // is also disabled when the parent cannot be read.
                    val parent = File(path).parentFile
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(
                            onClick = {
                                if (parent != null) {
                                    currentPath.value = parent.absolutePath
                                }
                            },
                            enabled = parent != null && parent.canRead() && !isShredding.value,
                        ) {
                            Icon(Icons.Default.ArrowUpward, contentDescription = null)
                        }
                        // StartEllipsis cuts the front of a long path so its last segments stay
                        // visible.
                        Text(
                            text = path,
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            overflow = TextOverflow.StartEllipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Covers both a readable empty folder and one listFiles could not read.
                if (children.isEmpty()) {
                    item(key = "empty") {
                        Text(stringResource(R.string.folder_empty))
                    }
                }
                // Rows are keyed by absolute path through fileKey, so they keep their identity
                // when the list reloads after a shred.
                itemsIndexed(children, key = ::fileKey) { index, file ->
                    val absolutePath = file.absolutePath
                    val isSelected = absolutePath in selectedPaths.value
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = groupedItemShape(index, children.size),
                        color = MaterialTheme.colorScheme.surface,
                    ) {
                        Row(
                            modifier = Modifier
                                .clickable(enabled = !isShredding.value) {
                                    // Directory rows navigate and are never selected; every other
                                    // entry toggles its path in the selection.
                                    if (file.isDirectory) {
                                        currentPath.value = absolutePath
                                    } else {
                                        // isSelected was read when the row was composed, so the
                                        // toggle flips the state that row currently shows.
                                        selectedPaths.value = if (isSelected) {
                                            selectedPaths.value - absolutePath
                                        } else {
                                            selectedPaths.value + absolutePath
                                        }
                                    }
                                }
                                .padding(horizontal = Dimens.itemSpacing, vertical = Dimens.smallSpacing)
                                .heightIn(min = 48.dp),
                            horizontalArrangement = Arrangement.spacedBy(Dimens.itemSpacing),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            if (file.isDirectory) {
                                Icon(
                                    Icons.Default.Folder,
                                    contentDescription = null,
                                    modifier = Modifier.padding(Dimens.itemSpacing),
                                    tint = MaterialTheme.colorScheme.primary,
                                )
                            } else {
                                // The checkbox and the row click edit the same set, so both stay
                                // in step.
                                Checkbox(
                                    checked = isSelected,
                                    onCheckedChange = { checked ->
                                        selectedPaths.value = if (checked) {
                                            selectedPaths.value + absolutePath
                                        } else {
                                            selectedPaths.value - absolutePath
                                        }
                                    },
                                    enabled = !isShredding.value,
                                )
                            }
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = file.name,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                            }
                            // Entries that are neither a plain file nor a directory show no size
                            // or file icon but still get a checkbox and can be selected.
                            if (file.isFile) {
                                Icon(
                                    Icons.Default.InsertDriveFile,
                                    contentDescription = null,
                                    modifier = Modifier.padding(end = Dimens.smallSpacing),
                                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                Text(
                                    text = FormatHelper.formatFileSize(file.length()),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
            } else if (path != null) {
                item(key = "loading") {
                    CircularProgressIndicator()
                }
            }
        }
    }

    // Choosing a folder replaces the path and closes the picker but leaves the selection as it is,
    // so files from earlier folders stay selected.
    if (isPickerOpen.value) {
        FolderPickerDialog(
            stringResource(R.string.choose_folder),
            currentPath.value,
            { selected ->
                currentPath.value = selected
                isPickerOpen.value = false
            },
            { isPickerOpen.value = false },
        )
    }

    // Confirm closes the dialog before calling shred(); the title count reads the live selection
    // size.
    if (isDialogOpen.value) {
        AlertDialog(
            onDismissRequest = { isDialogOpen.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        isDialogOpen.value = false
                        shred()
                    },
                ) { Text(stringResource(R.string.shred)) }
            },
            dismissButton = {
                TextButton(onClick = { isDialogOpen.value = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            icon = { Icon(Icons.Default.Warning, contentDescription = null) },
            title = {
                Text(
                    text = stringResource(R.string.shred_confirm_title, selectedPaths.value.size),
                    style = MaterialTheme.typography.headlineSmall,
                )
            },
            text = { Text(stringResource(R.string.shred_confirm_message)) },
            shape = AppShapes.extraLarge,
        )
    }
}

/**
 * The index is ignored; the absolute path alone is the key, which is unique within one folder
 * listing.
 */
private fun fileKey(index: Int, file: File): Any = file.absolutePath

/**
 * Starts with no folder, so nothing is listed until one is picked.
 */
private fun createPathState(): MutableState<String?> {
    return mutableStateOf<String?>(null)
}

/**
 * Starts at one pass, the first segmented option.
 */
private fun createTabState(): MutableIntState {
    return mutableIntStateOf(1)
}
