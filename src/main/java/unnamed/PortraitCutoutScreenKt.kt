/*
 * Builds a Compose screen where the user picks an image, which is decoded at a bounded size, has
 * its background removed by an on-device model, and is saved as a new PNG. PortraitCutoutScreen
 * owns all state as remembered MutableState holders, plus two document launchers, and passes them
 * to buildPortraitScreenLayout, which decides which list rows appear. Only one tracked Job runs at
 * a time: each new decode, removal or save cancels the previous job first, and isProcessingState
 * disables the buttons while it runs. Model install, pause, cancel, verify and delete go to
 * container.modelRouter, whose state drives both the model card and whether removal is allowed.
 * Bitmaps held in state are recycled when the screen leaves composition.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ButtonGroupDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

/**
 * Upper bound on the document size the provider reports: 48 × 1024 × 1024 = 50,331,648 bytes. It
 * is checked only when a size is reported.
 */
private const val MAX_INPUT_BYTES = 48L * 1024 * 1024
/**
 * Pixel budget for the decoded portrait. decodeBoundedPortrait halves each side until width ×
 * height fits, so a decoded bitmap stays at or under this count.
 */
private const val MAX_DECODE_PIXELS = 12_000_000L

/**
 * Adds the screen's rows to the LazyColumn in a fixed order: hero, divider, model card and pick
 * button, then the optional preview, spinner, status line, error card and actions. It is a plain
 * function, not a composable. The optional rows are chosen from the state values it reads while
 * the list content is built, and each item lambda reads its own state again when it composes.
 */
fun buildPortraitScreenLayout(
    container: AppContainer,
    scope: CoroutineScope,
    downloadState: State<DownloadState>,
    isProcessingState: MutableState<Boolean>,
    isSavingState: MutableState<Boolean>,
    pickLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    portraitBitmapState: MutableState<Bitmap?>,
    cutoutBitmapState: MutableState<Bitmap?>,
    portraitFileNameState: MutableState<String>,
    statusTextState: MutableState<String>,
    savePngLauncher: ManagedActivityResultLauncher<String, Uri?>,
    jobState: MutableState<Job?>,
    errorState: MutableState<String?>,
    listScope: LazyListScope
) {
    listScope.item {
        PortraitHero()
    }
    listScope.item {
        HorizontalDivider()
    }
    listScope.item {
        PortraitModelControlsBridge(downloadState, container, scope, isProcessingState, isSavingState)
    }
    listScope.item {
        choosePortraitButton(pickLauncher, isProcessingState, isSavingState, portraitBitmapState)
    }
    // The preview shows the cutout once one exists and falls back to the decoded portrait before
    // that. When there is neither, no preview row is added.
    val bitmap = cutoutBitmapState.value ?: portraitBitmapState.value
    if (bitmap != null) {
        listScope.item {
            portraitCutoutPreviewSection(bitmap, cutoutBitmapState)
        }
    }
    // The spinner row appears only while a decode, removal or save job is running.
    if (isProcessingState.value) {
        listScope.item {
            PortraitProgressRow()
        }
    }
    listScope.item {
        statusTextCard(statusTextState)
    }
    // Read once into a local, so the null check and the item use the same captured value.
    val errorText = errorState.value
    if (errorText != null) {
        listScope.item {
            portraitSubtitleText(errorText)
        }
    }
    // Remove and Save need a decoded portrait, so the action row is left out until one exists.
    if (portraitBitmapState.value != null) {
        listScope.item {
            portraitActionsRow(downloadState, scope, container, isProcessingState, isSavingState, portraitBitmapState, cutoutBitmapState, errorState, statusTextState, jobState, portraitFileNameState, savePngLauncher)
        }
    }
}

/**
 * Shows the given bitmap in a card whose height follows the image's shape. The box ratio is width
 * over height, clamped to 0.75–1.6, so extreme images get a bounded box and ContentScale.Fit
 * letterboxes them inside it. The content description depends on whether a cutout exists, which
 * matches the bitmap buildPortraitScreenLayout passes in.
 */
@Composable
fun portraitCutoutPreviewSection(
    bitmap: Bitmap,
    cutoutBitmapState: MutableState<Bitmap?>
) {
    // coerceAtLeast(1) keeps the division defined for a zero height. Example: a 1000 × 2000
    // portrait gives 0.5, which is clamped up to 0.75; a 4000 × 1000 panorama gives 4.0, which is
    // clamped down to 1.6.
    val aspectRatio = bitmap.width.toFloat() / bitmap.height.coerceAtLeast(1)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.card,
        color = MaterialTheme.colorScheme.surfaceContainerHigh
    ) {
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(aspectRatio.coerceIn(0.75f, 1.6f)),
            contentAlignment = Alignment.Center
        ) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = if (cutoutBitmapState.value == null) "Selected portrait" else "Transparent portrait cutout preview",
                modifier = Modifier.fillMaxSize().padding(Spacing.small),
                contentScale = ContentScale.Fit
            )
        }
    }
}

/**
 * Renders the model card from one DownloadProgress snapshot: a title, the state's label, a
 * progress bar while a transfer or check is under way, and a pair of buttons chosen by the phase.
 * Callbacks are passed straight through. When busy is true every button is disabled, so the model
 * cannot be changed while the screen is decoding, removing or saving.
 */
@Composable
fun PortraitModelControls(
    state: DownloadState,
    busy: Boolean,
    onInstall: () -> Unit,
    onPause: () -> Unit,
    onCancel: () -> Unit,
    onVerify: () -> Unit,
    onDelete: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.card,
        color = MaterialTheme.colorScheme.surfaceContainerLow
    ) {
        Column(
            modifier = Modifier.padding(Spacing.medium),
            verticalArrangement = Arrangement.spacedBy(Spacing.small)
        ) {
            Text(text = "Portrait model", style = MaterialTheme.typography.titleSmall)
            // A null label shows as an empty line instead of hiding the row.
            Text(
                text = state.message ?: "",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // The bar is also shown for paused downloads, so the stored fraction stays visible
            // while no bytes move.
            if (listOf(DownloadStatus.DOWNLOADING, DownloadStatus.PAUSED, DownloadStatus.VERIFYING).contains(state.status)) {
                LinearProgressIndicator(progress = { state.progress }, modifier = Modifier.fillMaxWidth())
            }
            // Each phase maps to one pair of actions. VERIFYING shows only the progress bar, and
            // BLOCKED (a device that cannot run it) shows a message instead of buttons.
            when (state.status) {
                // Install doubles as resume, so the same pair serves a fresh, paused or failed
                // download.
                DownloadStatus.NOT_INSTALLED, DownloadStatus.PAUSED, DownloadStatus.ERROR ->
                    ConnectedModelActions(
                        primaryLabel = "Install / resume",
                        primaryIcon = Icons.Default.Download,
                        primaryEnabled = !busy,
                        onPrimary = onInstall,
                        secondaryLabel = "Cancel partial",
                        secondaryIcon = Icons.Default.Close,
                        secondaryEnabled = !busy,
                        onSecondary = onCancel
                    )
                DownloadStatus.DOWNLOADING ->
                    ConnectedModelActions(
                        primaryLabel = "Pause",
                        primaryIcon = Icons.Default.Pause,
                        primaryEnabled = !busy,
                        onPrimary = onPause,
                        secondaryLabel = "Cancel",
                        secondaryIcon = Icons.Default.Close,
                        secondaryEnabled = !busy,
                        onSecondary = onCancel
                    )
                DownloadStatus.INSTALLED ->
                    ConnectedModelActions(
                        primaryLabel = "Verify",
                        primaryIcon = Icons.Default.Verified,
                        primaryEnabled = !busy,
                        onPrimary = onVerify,
                        secondaryLabel = "Delete model",
                        secondaryIcon = Icons.Default.Delete,
                        secondaryEnabled = !busy,
                        onSecondary = onDelete
                    )
                // No buttons are shown while verifying, so verify or delete cannot be started
                // again from this card mid-check.
                DownloadStatus.VERIFYING -> Unit
                DownloadStatus.BLOCKED -> Text(
                    text = "This device cannot run the portrait model.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Lays out two equal-width buttons as a connected group, separated by the group's connected
 * spacing. The first takes the leading connected shape and the second the trailing one. Each
 * button has its own enabled flag and click handler.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun ConnectedModelActions(
    primaryLabel: String,
    primaryIcon: ImageVector,
    primaryEnabled: Boolean,
    onPrimary: () -> Unit,
    secondaryLabel: String,
    secondaryIcon: ImageVector,
    secondaryEnabled: Boolean,
    onSecondary: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(ButtonGroupDefaults.ConnectedSpaceBetween)
    ) {
        Button(
            onClick = onPrimary,
            shapes = ButtonDefaults.shapes(ButtonGroupDefaults.connectedLeadingButtonShape),
            modifier = Modifier.weight(1f),
            enabled = primaryEnabled
        ) {
            connectedModelLabel(primaryIcon, primaryLabel)
        }
        Button(
            onClick = onSecondary,
            shapes = ButtonDefaults.shapes(ButtonGroupDefaults.connectedTrailingButtonShape),
            modifier = Modifier.weight(1f),
            enabled = secondaryEnabled
        ) {
            connectedModelLabel(secondaryIcon, secondaryLabel)
        }
    }
}

/**
 * Button content shared by both connected buttons: an 18 dp icon with no description of its own,
 * since the label text names the action, followed by a single-line label.
 */
@Composable
fun connectedModelLabel(
    icon: ImageVector,
    label: String
) {
    Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.size(ButtonDefaults.IconSpacing))
    Text(text = label, maxLines = 1)
}

/**
 * Hosts the whole cutout flow. It remembers the bitmaps, file name, status, error, busy flags and
 * current job, and collects the model router's state with lifecycle awareness. It registers one
 * launcher to open an image and one to create the output PNG, and both callbacks start coroutines
 * in the screen's scope. All state is handed to buildPortraitScreenLayout inside a LazyColumn,
 * under a top bar with a back button.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun PortraitCutoutScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val container = LocalAppContainer.current
    val scope = rememberCoroutineScope()

    // Collected with lifecycle awareness, so the model phase stops updating while the screen is
    // below the started state.
    val downloadState = container.modelRouter.stateFlow.collectAsStateWithLifecycle()

    val portraitBitmapState = remember { mutableStateOf<Bitmap?>(null) }
    val cutoutBitmapState = remember { mutableStateOf<Bitmap?>(null) }
    // Fallback name for the export suggestion, used until a picked document reports its own
    // display name.
    val portraitFileNameState = remember { mutableStateOf("portrait.png") }
    val isProcessingState = remember { mutableStateOf(false) }
    val isSavingState = remember { mutableStateOf(false) }
    val statusTextState = remember { mutableStateOf("Choose a portrait or selfie to begin.") }
    val errorState = remember { mutableStateOf<String?>(null) }
    // Holds the single running decode, removal or save job, so a new action, or disposal, can
    // cancel it.
    val jobState = remember { mutableStateOf<Job?>(null) }

    // Runs once per entry into composition. On leaving, it cancels any running job and recycles
    // both bitmaps held in state once that job has finished, since its worker may still read them.
    DisposableEffect(Unit) {
        onDispose {
            val bitmaps = listOfNotNull(portraitBitmapState.value, cutoutBitmapState.value)
            jobState.value?.cancel()
            jobState.value?.invokeOnCompletion { bitmaps.forEach(Bitmap::recycle) } ?: bitmaps.forEach(Bitmap::recycle)
        }
    }

    // OpenDocument returns null when the picker is dismissed, and then nothing changes.
    val portraitPickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Any earlier job is cancelled before the new decode starts.
        jobState.value?.cancel()
        isProcessingState.value = true
        errorState.value = null
        statusTextState.value = "Decoding the selected portrait locally\u2026"
        jobState.value = scope.launch {
            try {
                val decoded = decodeBoundedPortrait(context, uri)
                // The old cutout is cleared only after a successful decode, so a failed pick keeps
                // the previous portrait and cutout on screen.
                cutoutBitmapState.value = null
                portraitBitmapState.value = decoded
                // The display name feeds the suggested export name. When the provider gives none,
                // the default is used.
                portraitFileNameState.value = queryDisplayName(context, uri) ?: "portrait.png"
                // The hint depends on the model phase at the moment decoding finishes.
                statusTextState.value = if (downloadState.value.status == DownloadStatus.INSTALLED) {
                    "Portrait ready. Remove the background when you are ready."
                } else {
                    "Portrait ready. Install the portrait model to remove the background."
                }
            } catch (error: CancellationException) {
                // Rethrown so that cancellation ends the coroutine without being reported as an
                // error.
                throw error
            } catch (error: Throwable) {
                // Any other failure, including the size and decode checks, shows its message in
                // the error card. The default text covers exceptions that carry no message.
                errorState.value = error.message ?: "The selected image could not be opened."
                statusTextState.value = "Choose a portrait or selfie to begin."
            } finally {
                // Runs on success, failure and cancellation, so the busy flag is cleared in every
                // case.
                isProcessingState.value = false
            }
        }
    }

    // Receives the URI chosen in the create-document dialog that exportCutoutAs opens.
    val savePngLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/png")) { uri ->
        isSavingState.value = false
        // The cutout is read when the dialog returns. Without both a URI and a cutout, nothing is
        // written.
        val cutout = cutoutBitmapState.value
        if (uri != null && cutout != null) {
            isProcessingState.value = true
            errorState.value = null
            statusTextState.value = "Saving a new transparent PNG\u2026"
            jobState.value = scope.launch {
                try {
                    // The write runs on the IO dispatcher, and the status updates after it run
                    // back in the launching context.
                    withContext(Dispatchers.IO) {
                        // A null stream is turned into an IllegalStateException with a readable
                        // message through error().
                        val stream = context.contentResolver.openOutputStream(uri)
                            ?: error("The destination could not be opened.")
                        // use closes the stream even if compress throws.
                        stream.use {
                            // PNG is lossless, so the quality argument has no effect. A false
                            // return from compress becomes an IllegalStateException with this
                            // message.
                            check(cutout.compress(Bitmap.CompressFormat.PNG, 100, it)) { "The PNG could not be written." }
                        }
                    }
                    statusTextState.value = "Saved a new transparent PNG."
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Throwable) {
                    errorState.value = error.message ?: "Saving the PNG failed."
                    // Saving only writes a new document, so a failure leaves the source image as
                    // it was.
                    statusTextState.value = "The original image is unchanged."
                } finally {
                    isProcessingState.value = false
                }
            }
        }
    }

    // The list padding adds the scaffold's top and bottom insets to the screen spacing, so the
    // first row clears the top bar.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                TopAppBar(
                    title = { Text(text = "Portrait cutout") },
                    navigationIcon = {
                        IconButton(onClick = onBack, shapes = IconButtonDefaults.shapes()) {
                            Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    },
                    colors = topBarColors()
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { paddingValues: PaddingValues ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = Spacing.medium,
                top = paddingValues.calculateTopPadding() + Spacing.small,
                end = Spacing.medium,
                bottom = paddingValues.calculateBottomPadding() + Spacing.bottomInset
            ),
            verticalArrangement = Arrangement.spacedBy(Spacing.section)
        ) {
            // this is the column's LazyListScope, through which buildPortraitScreenLayout adds its
            // items.
            buildPortraitScreenLayout(
                container = container,
                scope = scope,
                downloadState = downloadState,
                isProcessingState = isProcessingState,
                isSavingState = isSavingState,
                pickLauncher = portraitPickLauncher,
                portraitBitmapState = portraitBitmapState,
                cutoutBitmapState = cutoutBitmapState,
                portraitFileNameState = portraitFileNameState,
                statusTextState = statusTextState,
                savePngLauncher = savePngLauncher,
                jobState = jobState,
                errorState = errorState,
                listScope = this
            )
        }
    }
}

/**
 * Static header card with a badge icon and two lines of text; it reads no screen state.
 */
@Composable
private fun PortraitHero() {
    // The polygon shape is remembered, so it is built once instead of on every recomposition.
    val badgeShape = remember { PolygonShape(MaterialShapes.Cookie9Sided) }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.card,
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer
    ) {
        Row(
            modifier = Modifier.padding(Spacing.large),
            horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(shape = badgeShape, color = MaterialTheme.colorScheme.primary) {
                Icon(
                    imageVector = Icons.Default.Person,
                    contentDescription = null,
                    modifier = Modifier.padding(Spacing.small)
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(Spacing.extraSmall)
            ) {
                Text(text = "Keep the person", style = MaterialTheme.typography.titleMedium)
                Text(
                    text = "A small verified model creates a transparent cutout entirely on-device.",
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

/**
 * Adapts screen state to PortraitModelControls. The card counts as busy while a job runs or the
 * save dialog is pending. Install, pause and cancel go straight to the model router, and verify
 * and delete are started as coroutines in the screen scope.
 */
@Composable
fun PortraitModelControlsBridge(
    downloadState: State<DownloadState>,
    container: AppContainer,
    scope: CoroutineScope,
    isProcessingState: MutableState<Boolean>,
    isSavingState: MutableState<Boolean>
) {
    PortraitModelControls(
        state = downloadState.value,
        busy = isProcessingState.value || isSavingState.value,
        onInstall = container.modelRouter::installOrResume,
        onPause = container.modelRouter::pause,
        onCancel = container.modelRouter::cancelDownload,
        onVerify = { startModelVerify(scope, container) },
        onDelete = { startModelDelete(scope, container) }
    )
}

/**
 * Opens the document picker filtered to image MIME types. It is disabled while a job runs or the
 * save dialog is pending, and its label changes once a portrait is loaded.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun choosePortraitButton(
    pickLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    isProcessingState: MutableState<Boolean>,
    isSavingState: MutableState<Boolean>,
    portraitBitmapState: MutableState<Bitmap?>
) {
    Button(
        onClick = { pickLauncher.launch(arrayOf("image/*")) },
        shapes = ButtonDefaults.shapes(),
        modifier = Modifier.fillMaxWidth(),
        enabled = !isProcessingState.value && !isSavingState.value
    ) {
        Icon(imageVector = Icons.Default.PhotoLibrary, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.size(ButtonDefaults.IconSpacing))
        Text(text = if (portraitBitmapState.value == null) "Choose portrait" else "Choose another portrait")
    }
}

/**
 * Centred indeterminate spinner, shown while a job runs.
 */
@Composable
fun PortraitProgressRow() {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.Center
    ) {
        CircularProgressIndicator()
    }
}

/**
 * Plain status line that reads the shared status text when it composes.
 */
@Composable
fun statusTextCard(statusTextState: MutableState<String>) {
    Text(
        text = statusTextState.value,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
}

/**
 * Renders the given text in a card with the error container colours; buildPortraitScreenLayout
 * passes it the current error message.
 */
@Composable
fun portraitSubtitleText(text: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.card,
        color = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onErrorContainer
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(Spacing.medium),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Two connected buttons for the loaded portrait. Remove needs an idle screen and an installed
 * model, and reads Retry once a cutout exists. Save needs a cutout and an idle screen, and opens
 * the create-document dialog.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun portraitActionsRow(
    downloadState: State<DownloadState>,
    scope: CoroutineScope,
    container: AppContainer,
    isProcessingState: MutableState<Boolean>,
    isSavingState: MutableState<Boolean>,
    portraitBitmapState: MutableState<Bitmap?>,
    cutoutBitmapState: MutableState<Bitmap?>,
    errorState: MutableState<String?>,
    statusTextState: MutableState<String>,
    jobState: MutableState<Job?>,
    portraitFileNameState: MutableState<String>,
    savePngLauncher: ManagedActivityResultLauncher<String, Uri?>
) {
    // Idle means neither a job nor the save dialog is active; both buttons share this test.
    val enabledBase = !isProcessingState.value && !isSavingState.value
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(ButtonGroupDefaults.ConnectedSpaceBetween)
    ) {
        Button(
            onClick = {
                removeBackground(
                    scope = scope,
                    selectedBitmap = portraitBitmapState,
                    state = downloadState,
                    processingState = isProcessingState,
                    errorState = errorState,
                    statusTextState = statusTextState,
                    jobState = jobState,
                    container = container,
                    outputBitmapState = cutoutBitmapState
                )
            },
            shapes = ButtonDefaults.shapes(ButtonGroupDefaults.connectedLeadingButtonShape),
            modifier = Modifier.weight(1f),
            enabled = enabledBase && downloadState.value.status == DownloadStatus.INSTALLED
        ) {
            Icon(imageVector = Icons.Default.AutoFixHigh, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.size(ButtonDefaults.IconSpacing))
            Text(text = if (cutoutBitmapState.value == null) "Remove" else "Retry")
        }
        Button(
            onClick = { exportCutoutAs(savePngLauncher, isSavingState, portraitFileNameState) },
            shapes = ButtonDefaults.shapes(ButtonGroupDefaults.connectedTrailingButtonShape),
            modifier = Modifier.weight(1f),
            enabled = cutoutBitmapState.value != null && enabledBase
        ) {
            Text(text = "Save")
        }
    }
}

/**
 * Starts model verification in the screen scope, so it is cancelled along with that scope when the
 * screen leaves composition.
 */
private fun startModelVerify(
    scope: CoroutineScope,
    container: AppContainer
) {
    scope.launch { container.modelRouter.verifyNow() }
}

/**
 * Starts model deletion as a coroutine in the screen scope, which is cancelled when the screen
 * leaves composition.
 */
private fun startModelDelete(
    scope: CoroutineScope,
    container: AppContainer
) {
    scope.launch { container.modelRouter.uninstall() }
}

/**
 * Small setters that removeBackground uses to update screen state.
 */
private fun applyProcessing(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun applyStatusText(state: MutableState<String>, value: String) { state.value = value }
private fun applyErrorMessage(state: MutableState<String?>, value: String?) { state.value = value }
private fun applyCutoutBitmap(state: MutableState<Bitmap?>, value: Bitmap?) { state.value = value }

/**
 * Runs the background remover on the selected portrait and publishes the result as the cutout. It
 * does nothing when there is no portrait, the model is not installed or a job is already running.
 * Otherwise it cancels the tracked job, marks the screen busy and launches the removal as the new
 * tracked job. Success sets the cutout and status; any failure other than cancellation sets the
 * error and leaves the portrait as it was.
 */
private fun removeBackground(
    scope: CoroutineScope,
    selectedBitmap: MutableState<Bitmap?>,
    state: State<DownloadState>,
    processingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    statusTextState: MutableState<String>,
    jobState: MutableState<Job?>,
    container: AppContainer,
    outputBitmapState: MutableState<Bitmap?>
) {
    val source: Bitmap = selectedBitmap.value ?: return
    // Repeats the button's enabled test, so a stale click during a job or before install does
    // nothing.
    if (state.value.status != DownloadStatus.INSTALLED || processingState.value) return
    jobState.value?.cancel()
    applyProcessing(processingState, true)
    applyErrorMessage(errorState, null)
    applyStatusText(statusTextState, "Separating the prominent person on-device\u2026")

    val job = scope.launch {
        // Holds a bitmap this coroutine still owns. It is set to null once state takes the bitmap
        // over.
        var cutout: Bitmap? = null
        try {
            cutout = container.backgroundRemover.removePersonBackground(source)
            if (cutout != null) {
                applyCutoutBitmap(outputBitmapState, cutout)
                applyStatusText(statusTextState, "Portrait cutout ready. Review the edges, then save a new PNG.")
                // The state owns the cutout from here on, so it must not be recycled below.
                cutout = null
            } else {
                // A null result takes the same error path as a thrown exception, and this message
                // is shown.
                throw IllegalStateException("Required value was null.")
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            applyErrorMessage(errorState, error.message ?: "Portrait background removal failed.")
            applyStatusText(statusTextState, "The original image is unchanged.")
        } finally {
            // Only a bitmap never handed to state is recycled here. The isRecycled check avoids
            // recycling it twice.
            cutout?.let { if (!it.isRecycled) it.recycle() }
            applyProcessing(processingState, false)
        }
    }
    jobState.value = job
}

/**
 * Decodes the document on the IO dispatcher in two passes. It rejects documents whose reported
 * size exceeds MAX_INPUT_BYTES, then reads only the header to learn the dimensions. It picks a
 * power-of-two sample size that brings the pixel count within MAX_DECODE_PIXELS and decodes the
 * full stream with it into an ARGB_8888 bitmap. Every failure is thrown with a message that the
 * caller shows to the user.
 */
private suspend fun decodeBoundedPortrait(context: Context, uri: Uri): Bitmap = withContext(Dispatchers.IO) {
    val size = querySizeBytes(context, uri)
    // An unknown size passes this check, leaving the pixel bound as the only limit.
    require(size == null || size <= MAX_INPUT_BYTES) { "Portrait input is limited to 48 MiB." }
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // A bounds-only decode never returns a bitmap, so only a missing stream counts as a failure here.
    val opened = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds); true }
    // checkNotNull throws IllegalStateException when openInputStream returned null.
    checkNotNull(opened) { "The selected image could not be opened." }
    // After the header pass, a width or height of zero or below means BitmapFactory could not read
    // the data as an image.
    require(bounds.outWidth > 0 && bounds.outHeight > 0) { "This document is not a decodable image." }
    var sample = 1
    // Sample sizes double from 1, and coerceAtLeast(1) keeps each side at least 1, so the loop
    // ends. Example: 6000 × 4000 is 24,000,000 pixels, which is over budget, so sample becomes 2
    // and 3000 × 2000 = 6,000,000 fits. 4000 × 3000 is exactly 12,000,000 and keeps sample 1.
    while ((bounds.outWidth / sample).coerceAtLeast(1).toLong() * (bounds.outHeight / sample).coerceAtLeast(1) > MAX_DECODE_PIXELS) sample *= 2
    // ARGB_8888 requests four 8-bit channels, including alpha.
    val options = BitmapFactory.Options().apply { inSampleSize = sample; inPreferredConfig = Bitmap.Config.ARGB_8888 }
    // A second stream is opened because the header pass consumed the first.
    val decoded = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    checkNotNull(decoded) { "The selected image could not be decoded." }
}

/**
 * Returns the provider's display name for the document, capped at 160 characters. It returns null
 * when there is no cursor, no row, no such column or a null value, or when the query throws.
 */
private fun queryDisplayName(context: Context, uri: Uri): String? = runCatching {
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst() && cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME).let { it >= 0 && !cursor.isNull(it) }) cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))?.take(160) else null }
}.getOrNull()

/**
 * Returns the provider's reported byte size, or null when the size is missing or negative or the
 * query fails. Null means unknown and does not block decoding.
 */
private fun querySizeBytes(context: Context, uri: Uri): Long? = runCatching {
    context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst() && cursor.getColumnIndex(OpenableColumns.SIZE).let { it >= 0 && !cursor.isNull(it) }) cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)).takeIf { it >= 0 } else null }
}.getOrNull()

/**
 * Marks the save dialog as pending and opens the create-document dialog with a name suggested from
 * the portrait's file name. The PNG itself is written in the launcher's callback.
 */
fun exportCutoutAs(
    savePng: ManagedActivityResultLauncher<String, Uri?>,
    isSavingState: MutableState<Boolean>,
    portraitFileName: MutableState<String>
) {
    isSavingState.value = true
    // Drops the last extension, falls back to portrait when nothing is left, caps the base at 80
    // characters and appends the suffix. Examples: IMG_0042.jpg gives IMG_0042-cutout.png, and
    // .png gives portrait-cutout.png. A name without a dot keeps its whole text as the base.
    val requested = portraitFileName.value.substringBeforeLast('.').ifBlank { "portrait" }.take(80) + "-cutout.png"
    savePng.launch(requested)
}
