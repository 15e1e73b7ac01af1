/*
 * Builds a diagnostics screen that collects app, OS, storage and Drive status into label/value
 * pairs and shows them as a stacked list. It also offers two actions: copying the same pairs to
 * the clipboard as plain text, and rebuilding the search index. DeveloperToolsScreen reads from
 * the app container's repositories and collects the Drive state flow to build the rows. A single
 * remembered flag links the rebuild coroutine to the progress indicator and to that button's
 * enabled state. DiagnosticRow draws one pair, passing its position and the total row count to
 * pillShape to get its shape.
 */
package unnamed

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ButtonGroupDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearWavyProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun DeveloperToolsScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val appContainer = LocalAppContainer.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val isRebuilding = remember { mutableStateOf(false) }
    // Remembered with no keys, so the version is read once when the screen enters composition. A
    // lookup failure and a null versionName both show "unknown".
    val appVersion = remember {
        runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "unknown"
    }
    val driveState by appContainer.driveRepository.state.collectAsStateWithLifecycle()
    // Keyed only on driveState, so every value in the list is recomputed only when Drive state
    // changes. For example, if storage access is granted while the screen is open, the old "Not
    // granted" stays until driveState changes or the screen re-enters composition.
    val rows = remember(driveState) {
        listOf(
            "Fylo version" to appVersion,
            "Android" to "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            "All files access" to if (appContainer.fileRepository.hasStorageAccess()) "Granted" else "Not granted",
            "Persisted provider grants" to context.contentResolver.persistedUriPermissions.size.toString(),
            "Detected storage roots" to
                (runCatching { appContainer.fileRepository.discoverVolumes().size }.getOrDefault(0).toString()),
            "Drive provider path" to "Available through SAF",
            "Drive native OAuth" to when (driveState.status) {
                // Because this when produces a value, it must cover every DriveConnectionStatus,
                // so adding a status means adding a branch here.
                DriveConnectionStatus.NEEDS_CLOUD_CONFIGURATION -> "Needs Cloud configuration"
                // READY_TO_AUTHORIZE while busy reads as verifying, since the same status covers
                // both waiting for the user and the check after they grant access.
                DriveConnectionStatus.READY_TO_AUTHORIZE -> if (driveState.isBusy) "Authorization granted; verifying" else "Ready to authorize"
                DriveConnectionStatus.AUTHORIZED -> "Connected and verified"
                // The state's message is interpolated as is after the "Error: " prefix.
                DriveConnectionStatus.ERROR -> "Error: ${driveState.message}"
            },
            "Content search" to "TXT · CSV · MD · LOG · PDF · DOCX · XLSX · PPTX",
        )
    }
    // This is not remembered, so it is rebuilt on each recomposition from the current rows, one
    // "label: value" line per pair, for example "Android: 14 (API 34)".
    val diagnosticsText = rows.joinToString(separator = "\n") { (label, value) -> "$label: $value" }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                TopAppBar(
                    title = { Text("Developer tools") },
                    navigationIcon = {
                        IconButton(onClick = onBack, shapes = IconButtonDefaults.shapes()) {
                            Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, null)
                        }
                    },
                    colors = topBarColors(),
                )
            }
        },
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = NotebookSpacing.gutter,
                top = innerPadding.calculateTopPadding() + NotebookSpacing.sectionGap,
                end = NotebookSpacing.gutter,
                bottom = innerPadding.calculateBottomPadding() + NotebookSpacing.bottomGap,
            ),
            verticalArrangement = Arrangement.spacedBy(NotebookSpacing.gutter),
        ) {
            // The first list item is a static header and a note, separate from the diagnostics
            // rows.
            item {
                Column(
                    modifier = Modifier.padding(NotebookSpacing.gutter),
                    verticalArrangement = Arrangement.spacedBy(NotebookSpacing.sectionGap),
                ) {
                    ScreenHeader(
                        title = "Developer tools",
                        subtitle = "Support diagnostics and release-readiness checks",
                    )
                    Text(
                        text = "APK / IPA installation is intentionally absent from this build. Fylo does not include an app installer.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            // All rows share one list item with 2dp spacing instead of the gutter, so they read as
            // one grouped block. Each row gets its index and the total count so its shape can
            // depend on where it sits.
            item {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    rows.forEachIndexed { index, (label, value) ->
                        DiagnosticRow(label = label, value = value, index = index, count = rows.size)
                    }
                }
            }

            item {
                Column(
                    verticalArrangement = Arrangement.spacedBy(NotebookSpacing.sectionGap),
                ) {
                    // The indicator exists only while the rebuild coroutine has the flag set.
                    if (isRebuilding.value) {
                        LinearWavyProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(ButtonGroupDefaults.ConnectedSpaceBetween),
                    ) {
                        // setPrimaryClip is skipped through the safe call when no ClipboardManager
                        // is returned. showSnackbar suspends, so it runs in the remembered scope
                        // rather than in the click handler.
                        Button(
                            onClick = {
                                val clipboard = context.getSystemService(ClipboardManager::class.java)
                                clipboard?.setPrimaryClip(ClipData.newPlainText("Fylo diagnostics", diagnosticsText))
                                scope.launch { snackbarHostState.showSnackbar("Diagnostics copied") }
                            },
                            shapes = ButtonDefaults.shapes(ButtonGroupDefaults.connectedLeadingButtonShape),
                            modifier = Modifier.weight(1f),
                        ) { Text("Copy diagnostics") }

                        Button(
                            onClick = {
                                scope.launch {
                                    // The flag is set before any work, so the indicator appears
                                    // and this button is disabled for the whole rebuild.
                                    isRebuilding.value = true
                                    // The old index is reset and finished transfers are cleared
                                    // before the build starts.
                                    appContainer.fileRepository.resetSearchIndex()
                                    appContainer.transferManager.clearFinished()
                                    // runCatching holds a failed build as a Result, so the
                                    // coroutine still reaches the lines that clear the flag and
                                    // report the outcome. The index is built from the external
                                    // root returned by fileRepository.
                                    val result = runCatching { appContainer.fileRepository.buildSearchIndex(appContainer.fileRepository.externalRoot()) }
                                    // The flag is cleared before showSnackbar because that call
                                    // suspends until the snackbar is dismissed. Clearing it
                                    // afterwards would keep the button disabled while the message
                                    // is on screen.
                                    isRebuilding.value = false
                                    // Success maps to fixed text. Failure shows the exception's
                                    // message, or the fallback text when the message is null.
                                    snackbarHostState.showSnackbar(result.fold({ "Search index rebuilt" }, { it.message ?: "Couldn't rebuild search index" }))
                                }
                            },
                            shapes = ButtonDefaults.shapes(ButtonGroupDefaults.connectedTrailingButtonShape),
                            modifier = Modifier.weight(1f),
                            enabled = !isRebuilding.value,
                        ) { Text("Rebuild search index") }
                    }
                }
            }
        }
    }
}

/**
 * Renders one diagnostics pair as a small label above its value.
 */
@Composable
private fun DiagnosticRow(label: String, value: String, index: Int, count: Int) {
    // pillShape gets the row's index and the list size, so the corners follow the row's position
    // in the stack.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surfaceVariant,
        shape = pillShape(index, count),
    ) {
        // The label uses the muted variant colour and the value uses the default text colour, so
        // values stand out against their labels.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = NotebookSpacing.gutter, vertical = NotebookSpacing.rowVertical),
            verticalArrangement = Arrangement.spacedBy(NotebookSpacing.lineGap),
        ) {
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            Text(value, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
