/*
 * Shows a two-folder sync screen: the user picks a source and a target folder, asks
 * FolderSyncEngine for a preview plan, reviews its counts and then runs that plan. The chosen
 * folders and the remove-extras switch are kept in private SharedPreferences and reloaded when the
 * screen is first composed. All UI state lives in remembered Compose state, which FolderSyncScreen
 * passes to the top-level runPreview and runSync helpers. These helpers launch coroutines in the
 * screen's scope and write their results back into that state. A run needs a plan from a preview
 * first, and choosing a different folder throws the plan away, so a new preview is needed.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ShapeDefaults
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * onBack is called from the top bar arrow, which is disabled while a sync runs, matching the
 * BackHandler below.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FolderSyncScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val container = LocalAppContainer.current
    val context = LocalContext.current
    // Keys used in this file: "source" and "target" hold folder paths and "remove_extras" holds
    // the switch; saveSettings writes all three together.
    val prefs = remember { context.getSharedPreferences("fylo_folder_sync", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Prefs are read only once, when the state is first remembered; later changes flow the other
    // way, through saveSettings.
    val source = remember { mutableStateOf(prefs.getString("source", null)) }
    val target = remember { mutableStateOf(prefs.getString("target", null)) }
    val removeExtras = remember { mutableStateOf(prefs.getBoolean("remove_extras", false)) }
    // null while no picker is shown, true while the source folder is picked, false for the target
    val pickerForSource = remember { mutableStateOf<Boolean?>(null) }
    // Holds the last preview result for the current folder pair; null means there has been no
    // preview yet, or the preview failed, was discarded or has already been run.
    val plan = remember { mutableStateOf<FolderPlan?>(null) }
    val previewing = remember { mutableStateOf(false) }
    // Running count of scanned entries, reported by the preview callback and shown next to the
    // spinner.
    val scanned = remember { mutableIntStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    // Bytes done and bytes expected for the running sync; the total starts at 1, never 0, so the
    // progress fraction never divides by zero.
    val progress = remember { mutableLongStateOf(0L) }
    val progressTotal = remember { mutableLongStateOf(1L) }

    // Back navigation is swallowed while a sync is running
    BackHandler(enabled = busy.value) {}

    // Checked again on each recomposition; a non-null PairProblem disables the Preview button and
    // shows an error text below the folder slots.
    val problem = if (source.value != null && target.value != null) {
        FolderSyncEngine.checkPair(source.value!!, target.value!!)
    } else {
        null
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                TopAppBar(
                    title = { Text(stringResource(R.string.folder_sync_title)) },
                    navigationIcon = {
                        IconButton(
                            onClick = onBack,
                            colors = IconButtonDefaults.iconButtonColors(),
                            enabled = !busy.value,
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
                        .padding(horizontal = Spacing.large, vertical = Spacing.small),
                    verticalArrangement = Arrangement.spacedBy(Spacing.small),
                ) {
                    // The bottom bar has three states, checked in order: progress while a sync
                    // runs, the Run button while a plan exists, and otherwise the Preview button.
                    val currentPlan = plan.value
                    if (busy.value) {
                        // Example: 30 of 120 bytes gives 0.25; coerceIn keeps the bar within 0..1
                        // if done ever exceeds the total.
                        LinearProgressIndicator(
                            progress = { (progress.longValue.toFloat() / progressTotal.longValue).coerceIn(0f, 1f) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Text(
                            text = stringResource(
                                R.string.folder_sync_progress,
                                FormatHelper.formatFileSize(progress.longValue),
                                FormatHelper.formatFileSize(progressTotal.longValue),
                            ),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    } else if (currentPlan != null) {
                        // && binds tighter than ||, so pending deletions count as work only when
                        // removeExtras is on, and toOverwrite entries never count. For example, a
                        // plan with no copies or updates and three deletions keeps Run disabled
                        // while the switch is off.
                        val hasWork = currentPlan.toCopy.isNotEmpty() || currentPlan.toUpdate.isNotEmpty() ||
                            removeExtras.value && currentPlan.toDelete.isNotEmpty()
                        Button(
                            onClick = {
                                runSync(scope, plan, busy, progress, progressTotal, container, snackbar, context, removeExtras)
                            },
                            shape = ButtonDefaults.shape,
                            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                            enabled = hasWork,
                        ) {
                            Text(stringResource(R.string.folder_sync_run))
                        }
                    } else {
                        // Preview is refused while a preview is running, so this button starts at
                        // most one preview coroutine at a time.
                        val canPreview = source.value != null && target.value != null && problem == null &&
                            !previewing.value
                        Button(
                            onClick = {
                                runPreview(scope, source, target, prefs, removeExtras, previewing, scanned, plan)
                            },
                            shape = ButtonDefaults.shape,
                            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                            enabled = canPreview,
                        ) {
                            Text(stringResource(R.string.folder_sync_preview))
                        }
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(hostState = snackbar) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(padding)
                .padding(horizontal = Spacing.large, vertical = Spacing.small),
            verticalArrangement = Arrangement.spacedBy(Spacing.medium),
        ) {
            Text(
                text = stringResource(R.string.folder_sync_intro),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            FolderSlot(
                title = stringResource(R.string.folder_sync_source),
                path = source.value,
                enabled = !busy.value,
                onClick = { pickerForSource.value = true },
            )
            Icon(
                imageVector = Icons.Default.ArrowDownward,
                contentDescription = null,
                modifier = Modifier.align(Alignment.CenterHorizontally),
                tint = MaterialTheme.colorScheme.primary,
            )
            FolderSlot(
                title = stringResource(R.string.folder_sync_target),
                path = target.value,
                enabled = !busy.value,
                onClick = { pickerForSource.value = false },
            )
            // Any problem other than NESTED is reported with the same-folder message.
            if (problem != null) {
                Text(
                    text = stringResource(
                        if (problem == FolderSyncEngine.PairProblem.NESTED) {
                            R.string.folder_sync_error_nested
                        } else {
                            R.string.folder_sync_error_same
                        }
                    ),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = ShapeDefaults.Large,
                color = MaterialTheme.colorScheme.surfaceContainerLow,
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = Spacing.medium, vertical = Spacing.small),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = stringResource(R.string.folder_sync_remove_extras),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        Text(
                            text = stringResource(R.string.folder_sync_remove_extras_hint),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Toggling saves settings but keeps the plan, because preview is not given the
                    // switch value. The switch only decides whether deletions are shown, counted
                    // as work and passed on as enabled to the engine.
                    Switch(
                        checked = removeExtras.value,
                        onCheckedChange = { checked ->
                            removeExtras.value = checked
                            saveSettings(prefs, source, target, removeExtras)
                        },
                        enabled = !busy.value,
                    )
                }
            }
            // Folder slots stay enabled during a preview, so the user may pick a new folder while
            // it runs; runPreview then drops the stale result.
            if (previewing.value) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator()
                    Text(
                        text = stringResource(R.string.folder_sync_scanning, scanned.intValue),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            plan.value?.let { currentPlan ->
                PlanSummary(plan = currentPlan, removeExtras = removeExtras.value)
            }
            if (busy.value) {
                Text(
                    text = stringResource(R.string.folder_sync_running_hint),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    // The dialog is shown only while pickerForSource is non-null. A selection stores the path in
    // the chosen slot, clears the plan because it belonged to the old pair, closes the dialog and
    // saves settings.
    pickerForSource.value?.let { forSource ->
        FolderPickerDialog(
            title = stringResource(if (forSource) R.string.folder_sync_source else R.string.folder_sync_target),
            initialPath = if (forSource) source.value else target.value,
            onSelect = { path ->
                if (forSource) {
                    source.value = path
                } else {
                    target.value = path
                }
                plan.value = null
                pickerForSource.value = null
                saveSettings(prefs, source, target, removeExtras)
            },
            onDismiss = { pickerForSource.value = null },
        )
    }
}

/**
 * One folder slot: a label above an outlined button that shows the path on a single ellipsized
 * line, or a placeholder string when the path is null.
 */
@Composable
private fun FolderSlot(title: String, path: String?, enabled: Boolean, onClick: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.extraSmall)) {
        Text(
            text = title,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge,
        )
        OutlinedButton(
            onClick = onClick,
            shape = ButtonDefaults.shape,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
        ) {
            Icon(imageVector = Icons.Default.Folder, contentDescription = null)
            Text(
                text = path ?: stringResource(R.string.folder_sync_not_selected),
                modifier = Modifier.weight(1f).padding(start = ButtonDefaults.IconSpacing),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun PlanSummary(plan: FolderPlan, removeExtras: Boolean) {
    // Same work test as hasWork in the bottom bar, so the up-to-date text and a disabled Run
    // button always appear together.
    val upToDate = plan.toCopy.isEmpty() && plan.toUpdate.isEmpty() && (!removeExtras || plan.toDelete.isEmpty())
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = ShapeDefaults.Medium,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Column(
            modifier = Modifier.padding(Spacing.large),
            verticalArrangement = Arrangement.spacedBy(Spacing.extraSmall),
        ) {
            if (upToDate) {
                Text(
                    text = stringResource(R.string.folder_sync_up_to_date),
                    style = MaterialTheme.typography.titleSmall,
                )
            } else {
                // bytesToCopy is shown as the size to transfer; runSync also uses it as the
                // starting progress total.
                Text(
                    text = stringResource(R.string.folder_sync_total_size, FormatHelper.formatFileSize(plan.bytesToCopy)),
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            SummaryLine(stringResource(R.string.folder_sync_copy_count, plan.toCopy.size))
            SummaryLine(stringResource(R.string.folder_sync_update_count, plan.toUpdate.size))
            if (removeExtras) {
                SummaryLine(stringResource(R.string.folder_sync_delete_count, plan.toDelete.size))
            }
            SummaryLine(stringResource(R.string.folder_sync_unchanged_count, plan.unchanged))
            // Skipped entries get a line only when at least one exists; deletions get one only
            // when the switch is on.
            if (plan.toOverwrite.isNotEmpty()) {
                SummaryLine(stringResource(R.string.folder_sync_skipped_count, plan.toOverwrite.size))
            }
        }
    }
}

/**
 * Prefixes each summary line with a bullet and two spaces.
 */
@Composable
private fun SummaryLine(text: String) {
    Text(
        text = "•  $text",
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Writes all three settings in one editor with apply, which updates memory at once and writes to
 * disk in the background; SharedPreferences treats a null string passed to putString as removing
 * that key.
 */
private fun saveSettings(
    prefs: SharedPreferences,
    source: MutableState<String?>,
    target: MutableState<String?>,
    removeExtras: MutableState<Boolean>,
) {
    prefs.edit()
        .putString("source", source.value)
        .putString("target", target.value)
        .putBoolean("remove_extras", removeExtras.value)
        .apply()
}

private fun runPreview(
    scope: CoroutineScope,
    source: MutableState<String?>,
    target: MutableState<String?>,
    prefs: SharedPreferences,
    removeExtras: MutableState<Boolean>,
    previewing: MutableState<Boolean>,
    scanned: MutableIntState,
    plan: MutableState<FolderPlan?>,
) {
    // Returns silently if a folder is missing or the pair is rejected, mirroring the Preview
    // button's enabled check.
    val src = source.value ?: return
    val tgt = target.value ?: return
    if (FolderSyncEngine.checkPair(src, tgt) != null) return
    saveSettings(prefs, source, target, removeExtras)
    // These resets happen before launch, so the next frame shows the spinner and a zero count,
    // with no stale summary.
    previewing.value = true
    scanned.intValue = 0
    plan.value = null
    scope.launch {
        // Any exception from the preview turns into null, so a failed scan leaves no plan and the
        // Preview button comes back.
        val preview = runCatching {
            FolderSyncEngine.preview(src, tgt) { count -> scanned.intValue = count }
        }.getOrNull()
        // The result is kept only if both folders are still the ones that were scanned; if the
        // target changed from A to B during the scan, the plan for A is dropped.
        plan.value = preview.takeIf { source.value == src && target.value == tgt }
        // Cleared in every case, including a failed or dropped preview, which re-enables the
        // Preview button.
        previewing.value = false
    }
}

private fun runSync(
    scope: CoroutineScope,
    plan: MutableState<FolderPlan?>,
    busy: MutableState<Boolean>,
    progress: MutableLongState,
    progressTotal: MutableLongState,
    container: AppContainer,
    snackbar: SnackbarHostState,
    context: Context,
    removeExtras: MutableState<Boolean>,
) {
    // Nothing happens without a plan; the plan captured here is the one that runs, even though the
    // plan state is cleared afterwards.
    val active = plan.value ?: return
    busy.value = true
    progress.longValue = 0L
    // Example: an update-free, copy-free plan with bytesToCopy of 0 starts with a total of 1 and
    // shows 0 of 1.
    progressTotal.longValue = active.bytesToCopy.coerceAtLeast(1L)
    scope.launch {
        val outcome = runCatching {
            // The engine gets the plan, the switch value as read at launch, a deletion callback
            // and a progress callback. The deletion callback deletes through the container,
            // invalidates those paths in storage, and returns how many of them still exist on
            // disk.
            FolderSyncEngine.run(
                active,
                removeExtras.value,
                { paths ->
                    container.fileOperations.delete(paths)
                    container.storage.invalidatePaths(paths)
                    // Extras still present afterwards count as failures.
                    paths.count { java.io.File(it).exists() }
                },
            ) { done, total ->
                progress.longValue = done
                // The engine's own total replaces the initial estimate and is floored at 1 for the
                // same reason.
                progressTotal.longValue = total.coerceAtLeast(1L)
            }
        }
        // A cancelled run stays cancelled; any other failure is reported below.
        (outcome.exceptionOrNull() as? CancellationException)?.let { throw it }
        // getOrNull is null exactly when the run threw something other than cancellation.
        val report = outcome.getOrNull()
        // This reset only happens after a non-cancelled finish; a cancelled run leaves busy and
        // plan as they were and shows no snackbar.
        busy.value = false
        plan.value = null
        // A run that throws may still have copied or removed files, so every target path of the
        // plan is rescanned and the error is shown.
        if (report == null) {
            // Copied and updated entries hold paths relative to the plan's targetDir, so they are
            // resolved to absolute target paths; toDelete entries go to the scanner as they are.
            val planned = (active.toCopy + active.toUpdate).map { java.io.File(active.targetDir, it.relativePath).absolutePath }
            container.mediaScanner.scanFiles(planned + active.toDelete)
            // Falls back to the generic error title when the exception carries no message.
            snackbar.showSnackbar(outcome.exceptionOrNull()?.message ?: context.getString(R.string.error_title))
        } else {
            // On success, only the paths that the report lists as changed are rescanned.
            container.mediaScanner.scanFiles(report.changedPaths)
            // Example: a report with failed = 2 shows the partial message with 2; with failed = 0
            // it shows the copied and removed counts instead.
            val message = if (report.failed > 0) {
                context.getString(R.string.sync_partial, report.failed)
            } else {
                context.getString(R.string.sync_done, report.copied, report.removed)
            }
            // showSnackbar suspends until the message leaves, so the coroutine ends only then;
            // busy and plan were already reset above, so the screen is usable meanwhile.
            snackbar.showSnackbar(message)
        }
    }
}
