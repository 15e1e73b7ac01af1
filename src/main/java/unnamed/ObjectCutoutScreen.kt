/*
 * Object cutout with MobileSAM: the user picks an image, taps the object to keep, and the
 * segmenter (container.segmenter) cuts it out on the device; the cutout is saved as a new PNG.
 * The MobileSAM pack is installed, paused, cancelled, verified and deleted through
 * container.integrityVerifier, with the same actions as the plugin detail page. One tracked job
 * runs at a time, and leaving the screen cancels it, stops the segmenter's run and recycles the
 * bitmaps.
 */
package unnamed

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

/** The object cutout screen's state, shared by the screen and [cutOutObject]. */
internal class ObjectCutoutState {
    val source = mutableStateOf<Bitmap?>(null)
    val cutout = mutableStateOf<Bitmap?>(null)
    val busy = mutableStateOf(false)
    val status = mutableStateOf("Choose an image, then tap the object to keep.")
    val error = mutableStateOf<String?>(null)
    val job = mutableStateOf<Job?>(null)
}

/**
 * Cuts out the object under the tap, given as fractions of the image's width and height, and
 * puts the result in [state]; a failure leaves the image as it was and shows its message.
 */
internal fun cutOutObject(scope: CoroutineScope, container: AppContainer, state: ObjectCutoutState, x: Float, y: Float): Job? {
    val source = state.source.value ?: return null
    state.job.value?.cancel()
    state.busy.value = true
    state.error.value = null
    state.status.value = "Segmenting the tapped object on-device\u2026"
    val job = scope.launch {
        var result: Bitmap? = null
        try {
            result = container.segmenter.cutOut(source, TargetSize(x.coerceIn(0f, 1f), y.coerceIn(0f, 1f)))
            state.cutout.value?.recycle()
            state.cutout.value = result
            // The state owns the cutout from here on.
            result = null
            state.status.value = "Cutout ready. Tap another point to try again, or save a new PNG."
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            state.error.value = error.message ?: "Object segmentation failed."
            state.status.value = "The original image is unchanged."
        } finally {
            result?.let { if (!it.isRecycled) it.recycle() }
            state.busy.value = false
        }
    }
    state.job.value = job
    return job
}

@Composable
fun ObjectCutoutScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val container = LocalAppContainer.current
    val scope = rememberCoroutineScope()
    val model by container.integrityVerifier.state.collectAsStateWithLifecycle()
    val plugins by container.pluginPreferences.settingsState.collectAsStateWithLifecycle()
    val state = remember { ObjectCutoutState() }

    DisposableEffect(Unit) {
        onDispose {
            state.job.value?.cancel()
            container.segmenter.cancelRun()
            state.source.value?.recycle()
            state.cutout.value?.recycle()
        }
    }

    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        state.job.value?.cancel()
        state.busy.value = true
        state.error.value = null
        state.job.value = scope.launch {
            try {
                val decoded = decodeBounded { context.contentResolver.openInputStream(uri) }
                state.cutout.value?.recycle()
                state.cutout.value = null
                state.source.value?.recycle()
                state.source.value = decoded
                state.status.value = "Tap the object to keep"
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                state.error.value = error.message ?: "The selected image could not be opened."
            } finally {
                state.busy.value = false
            }
        }
    }
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/png")) { uri ->
        val cutout = state.cutout.value
        if (uri == null || cutout == null) return@rememberLauncherForActivityResult
        state.busy.value = true
        state.job.value = scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val stream = context.contentResolver.openOutputStream(uri) ?: error("The destination could not be opened.")
                    stream.use { check(cutout.compress(Bitmap.CompressFormat.PNG, 100, it)) { "The PNG could not be written." } }
                }
                state.status.value = "Saved a new transparent PNG."
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                state.error.value = error.message ?: "Saving the PNG failed."
            } finally {
                state.busy.value = false
            }
        }
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                TopAppBar(
                    title = { Text("Object cutout") },
                    navigationIcon = {
                        IconButton(onClick = onBack, shapes = IconButtonDefaults.shapes()) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    },
                    colors = topBarColors(),
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = Spacing.medium,
                top = padding.calculateTopPadding() + Spacing.small,
                end = Spacing.medium,
                bottom = padding.calculateBottomPadding() + Spacing.bottomInset,
            ),
            verticalArrangement = Arrangement.spacedBy(Spacing.section),
        ) {
            item {
                Text(FeatureCatalog.mobileSamCutout.detail, style = MaterialTheme.typography.bodyLarge)
            }
            if (!plugins.isEnabled(ModelId.MOBILE_SAM)) {
                item {
                    Text(
                        "Turn on MobileSAM object cutout in Plugins before segmenting.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            item { ObjectModelCard(model, state.busy.value, container, scope) }
            item {
                Button(
                    onClick = { pick.launch(arrayOf("image/*")) },
                    enabled = !state.busy.value,
                    shapes = ButtonDefaults.shapes(),
                ) { connectedModelLabel(Icons.Default.PhotoLibrary, "Choose image") }
            }
            val bitmap = state.cutout.value ?: state.source.value
            if (bitmap != null) {
                item {
                    Surface(shape = AppShapes.card, color = MaterialTheme.colorScheme.surfaceContainerHigh) {
                        // The box takes the image's own ratio, so the image fills it and a tap's
                        // position over the box is its position over the image.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(bitmap.width.toFloat() / bitmap.height.coerceAtLeast(1))
                                .pointerInput(bitmap) {
                                    detectTapGestures { tap ->
                                        if (!state.busy.value && model.status == DownloadStatus.INSTALLED) {
                                            cutOutObject(scope, container, state, tap.x / size.width, tap.y / size.height)
                                        }
                                    }
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Image(
                                bitmap.asImageBitmap(),
                                contentDescription = if (state.cutout.value == null) "Selected image" else "Object cutout preview",
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Fit,
                            )
                        }
                    }
                }
            }
            if (state.busy.value) item { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
            item { Text(state.status.value, style = MaterialTheme.typography.bodyMedium) }
            state.error.value?.let { message ->
                item { Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
            }
            if (state.cutout.value != null) {
                item {
                    Button(onClick = { save.launch("object-cutout.png") }, enabled = !state.busy.value, shapes = ButtonDefaults.shapes()) {
                        connectedModelLabel(Icons.Default.Save, "Save PNG")
                    }
                }
            }
        }
    }
}

/** The MobileSAM pack's state and the actions its state allows. */
@Composable
private fun ObjectModelCard(model: DownloadState, busy: Boolean, container: AppContainer, scope: CoroutineScope) {
    val manager = container.integrityVerifier
    Surface(modifier = Modifier.fillMaxWidth(), shape = AppShapes.card, color = MaterialTheme.colorScheme.surfaceContainerLow) {
        Column(modifier = Modifier.padding(Spacing.medium), verticalArrangement = Arrangement.spacedBy(Spacing.small)) {
            Text("MobileSAM model", style = MaterialTheme.typography.titleSmall)
            Text(model.message ?: "", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            if (model.status == DownloadStatus.DOWNLOADING || model.status == DownloadStatus.PAUSED || model.status == DownloadStatus.VERIFYING) {
                LinearProgressIndicator(progress = { model.progress }, modifier = Modifier.fillMaxWidth())
            }
            when (model.status) {
                DownloadStatus.NOT_INSTALLED, DownloadStatus.PAUSED, DownloadStatus.ERROR -> ConnectedModelActions(
                    "Install / resume", Icons.Default.Download, !busy, CoreInstallOrResumeAction(manager),
                    "Cancel partial", Icons.Default.Close, !busy, CoreCancelDownloadAction(manager),
                )
                DownloadStatus.DOWNLOADING -> ConnectedModelActions(
                    "Pause", Icons.Default.Pause, !busy, CorePauseAction(manager),
                    "Cancel", Icons.Default.Close, !busy, CoreCancelDownloadAction(manager),
                )
                DownloadStatus.INSTALLED -> ConnectedModelActions(
                    "Verify", Icons.Default.Verified, !busy, { scope.launch { MobileSamToggleCoroutine(container).invoke() } },
                    "Delete model", Icons.Default.Delete, !busy, { scope.launch { MobileSamDisableCoroutine(container).invoke() } },
                )
                DownloadStatus.VERIFYING -> Unit
                DownloadStatus.BLOCKED -> Button(onClick = CoreRefreshGateAction(manager), shapes = ButtonDefaults.shapes()) {
                    Text("Recheck device requirements")
                }
            }
        }
    }
}
