/*
 * A Compose screen that lets the user pick an image, decode it within size limits, upscale it
 * locally with Real-ESRGAN at the chosen scale, and save the result as a new PNG. Bitmaps are
 * shared through a BitmapRefCounter: each holder, whether screen state, a preview pane, a running
 * job or a pending save, retains or adopts a bitmap and releases it when it lets go. Decoding,
 * enhancing and saving run as coroutines in the composition's scope. The decoding, processing and
 * saving flags disable the controls so only one of these runs at a time. A generation number is
 * bumped on each pick to mark older decodes as stale, and a disposable effect is handed the shared
 * holders for teardown. decodeBounded caps the input at 48 MB and picks a power-of-two sample size
 * before decoding.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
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
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlin.math.roundToInt

/**
 * Screen entry point; enhancement is only offered while the plugin is enabled, the model is
 * installed and the resolver selects Real-ESRGAN.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun ImageEnhancerScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val container = LocalAppContainer.current
    val modelState by container.realEsrganPack.state.collectAsStateWithLifecycle()
    val selectedServer by container.pluginPreferences.settingsState.collectAsStateWithLifecycle()
    val pluginPlan = selectedServer.isEnabled(ModelId.REAL_ESRGAN)
    // All three conditions must hold; if any becomes false while a job runs, the effect keyed on
    // this value cancels that job.
    val installed = pluginPlan &&
        modelState.status == DownloadStatus.INSTALLED &&
        container.pluginResolver.resolve(Capability.IMAGE_SUPER_RESOLUTION).plugin == ModelId.REAL_ESRGAN
    // The scale comes from plugin preferences on every recomposition, so picking a new scale
    // writes the preference rather than local state.
    val selectedScaleValue = selectedServer.defaultScale
    val scope = rememberCoroutineScope()
    // Remembered so one counter survives recompositions; the cleanup effect is keyed on it, so it
    // is disposed only when the screen leaves composition.
    val bitmapCounter = remember { BitmapRefCounter() }
    // The holders are kept as well as their delegates: the decode, save and cleanup tasks write
    // into them.
    val originalState = remember { mutableStateOf<Bitmap?>(null) }
    var original by originalState
    val enhancedState = remember { mutableStateOf<EnhancedResult?>(null) }
    var enhanced by enhancedState
    val pendingSaveState = remember { mutableStateOf<EnhancedResult?>(null) }
    var pendingSave by pendingSaveState
    val decodeJobState = remember { mutableStateOf<Job?>(null) }
    var decodeJob by decodeJobState
    val enhanceJobState = remember { mutableStateOf<Job?>(null) }
    var enhanceJob by enhanceJobState
    val saveJobState = remember { mutableStateOf<Job?>(null) }
    var saveJob by saveJobState
    val decodeGenerationState = remember { mutableLongStateOf(0L) }
    var decodeGeneration by decodeGenerationState
    val decodingState = remember { mutableStateOf(false) }
    var decoding by decodingState
    var processing by remember { mutableStateOf(false) }
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    val progressState = remember { mutableFloatStateOf(0f) }
    var progress by progressState
    val statusState = remember { mutableStateOf<String?>("Pick an image to preview and enhance locally.") }
    var status by statusState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState

    // Reruns whenever readiness flips; on a switch to not ready it cancels an unfinished
    // enhancement, and that job's finally block then releases the source bitmap and clears
    // processing.
    LaunchedEffect(installed) {
        if (!installed) {
            val running = enhanceJob
            if (running != null && !running.isCompleted) {
                enhanceJob?.cancel()
                status = "Enhancement stopped because Real-ESRGAN is no longer active."
            }
        }
    }

    DisposableEffect(bitmapCounter) {
        // The cleanup is handed the state holders rather than their current values, so any read it
        // makes later sees the jobs and bitmaps held at that moment.
        EnhancerCleanupEffect(
            bitmapCounter, decodeJobState, enhanceJobState, saveJobState,
            originalState, enhancedState, pendingSaveState, decodeGenerationState,
        )
    }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        // Every pick invalidates any decode that is still running.
        decodeGeneration += 1L
        // DecodeUriTask gets both this number and the live generation holder; a later pick bumps
        // the holder, so the two stop matching for the older task.
        val request = decodeGeneration
        decodeJob?.cancel()
        // A null uri means the picker was dismissed; the pick button set decoding before
        // launching, so it is cleared here, and the status is reset only when no image is loaded
        // yet.
        if (uri == null) {
            decoding = false
            if (original == null) {
                status = "Pick an image to preview and enhance locally."
            }
        } else {
            decoding = true
            error = null
            status = "Decoding the selected image locally…"
            decodeJob = scope.launch {
                DecodeUriTask(
                    request, bitmapCounter, context, uri, decodeGenerationState, originalState, enhancedState,
                    progressState, statusState, errorState, decodingState, decodeJobState,
                ).run()
            }
        }
    }

    val pngSaver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/png")) { uri: Uri? ->
        val pending = pendingSave
        // With nothing pending no retain was taken, so only the flag is cleared; on a dismissed
        // dialog the extra retain taken by the SAVE button is released.
        if (pending == null) {
            saving = false
        } else if (uri == null) {
            pendingSave = null
            bitmapCounter.release(pending.bitmap)
            saving = false
        } else {
            // UNDISPATCHED makes the save coroutine start on the callback's thread and run up to
            // its first suspension before the callback returns, instead of waiting to be
            // dispatched.
            saveJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
                SaveCoroutine(
                    pending, bitmapCounter, pendingSaveState, context, uri, statusState, errorState, savingState,
                    saveJobState,
                ).run()
            }
        }
    }

    // The guard repeats the button's enabled check, so a stale click cannot start a second job
    // alongside a decode, enhancement or save.
    fun enhance() {
        if (installed && !decoding && !processing && !saving) {
            val source = original
            // The source stays retained until the enhancement job finishes.
            if (source != null && bitmapCounter.retain(source)) {
                processing = true
                progress = 0f
                error = null
                status = "Preparing ${selectedScaleValue.label} local enhancement…"
                enhanceJob = scope.launch {
                    // Holds the new bitmap until the counter adopts it; the finally block recycles
                    // it only while it is still set, that is on cancellation or failure before
                    // adoption.
                    var produced: Bitmap? = null
                    try {
                        // The progress callback clamps its value, so for example 0.456 becomes
                        // progress 0.456 and the status "Enhancing: 46%", while 1.2 would show
                        // 100%.
                        produced = container.imageEnhancer.enhance(source, selectedScaleValue) { value, _ ->
                            progress = value.coerceIn(0f, 1f)
                            status = "Enhancing: ${(progress * 100f).roundToInt()}%"
                        }
                        // A cancellation that arrives after enhance returns, such as readiness
                        // turning false, stops here, so the result is never shown and the finally
                        // block recycles it.
                        currentCoroutineContext().ensureActive()
                        val result = checkNotNull(produced)
                        val registered = bitmapCounter.adopt(result)
                        // Once adopt has run, the counter owns the bitmap, so clearing produced
                        // keeps the finally block from recycling it.
                        produced = null
                        if (!registered) return@launch
                        // The new result is stored before the old one is released, so the After
                        // pane never points at a released bitmap.
                        val previous = enhanced
                        enhanced = EnhancedResult(result, selectedScaleValue)
                        bitmapCounter.release(previous?.bitmap)
                        progress = 1f
                        status =
                            "Enhanced ${selectedScaleValue.label} to ${result.width}×${result.height}. Review before saving a new PNG."
                    } catch (cause: CancellationException) {
                        // Cancellation is rethrown so the job ends as cancelled and is not
                        // reported as an error.
                        throw cause
                    } catch (cause: Throwable) {
                        error = cause.message ?: "Enhancement failed."
                    } finally {
                        // Runs on every path: drops an unadopted bitmap, releases the retain taken
                        // on the source before launch, and clears the job state.
                        produced?.let { if (!it.isRecycled) it.recycle() }
                        bitmapCounter.release(source)
                        processing = false
                        enhanceJob = null
                    }
                }
            }
        }
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopBarContainer {
                TopAppBar(
                    title = { Text("Image enhancer") },
                    navigationIcon = {
                        IconButton(onClick = onBack, shapes = IconButtonDefaults.shapes()) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    },
                    colors = topBarColors(),
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.surface,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = Spacing.large),
            verticalArrangement = Arrangement.spacedBy(Spacing.medium),
            horizontalAlignment = Alignment.Start,
        ) {
            // Kept separate from installed so the hero can tell a missing model apart from an
            // installed model the resolver did not pick.
            val modelInstalled = modelState.status == DownloadStatus.INSTALLED
            EnhancerHero(
                available = pluginPlan,
                installed = modelInstalled,
                ready = installed,
                onEnable = { container.pluginPreferences.setFeatureEnabled(ModelId.REAL_ESRGAN, true) },
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.spacedBy(Spacing.small),
                verticalAlignment = Alignment.Top,
            ) {
                PreviewPane("Before", original, bitmapCounter, Modifier.weight(1f))
                PreviewPane("After", enhanced?.bitmap, bitmapCounter, Modifier.weight(1f))
            }
            if (installed) {
                // Only offered when ready; a scale change drops the current result, which belongs
                // to the old scale, and releases its bitmap.
                UpscaleScaleSelector(
                    selectedScaleValue,
                    { scale ->
                        if (!decoding && !processing && !saving) {
                            container.pluginPreferences.setDefaultScale(scale)
                            val previous = enhanced
                            enhanced = null
                            bitmapCounter.release(previous?.bitmap)
                        }
                    },
                    enabled = !decoding && !processing && !saving,
                    showLabels = true,
                )
            }
            // Decoding has no progress value, so it shows an indeterminate indicator; enhancement
            // binds the indicator to progress.
            if (decoding) {
                LinearWavyProgressIndicator(modifier = Modifier.fillMaxWidth())
            } else if (processing) {
                LinearWavyProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // An error takes priority over the status line and is shown in the error colour.
            Text(
                error ?: status.orEmpty(),
                color = if (error != null) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                style = MaterialTheme.typography.bodyMedium,
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = Spacing.large),
                horizontalArrangement = Arrangement.spacedBy(ButtonGroupDefaults.ConnectedSpaceBetween),
                verticalAlignment = Alignment.Top,
            ) {
                // Decoding is set before the picker opens so every button stays disabled while it
                // is shown; the picker callback or the failure branch clears it.
                Button(
                    onClick = {
                        decoding = true
                        error = null
                        status = "Choose an image to enhance…"
                        runCatching { picker.launch(arrayOf("image/*")) }
                            .onFailure { cause ->
                                decoding = false
                                error = cause.message ?: "The system document picker could not be opened."
                            }
                    },
                    shapes = ButtonDefaults.shapes(shape = ButtonGroupDefaults.connectedLeadingButtonShape),
                    modifier = Modifier.weight(1f),
                    enabled = !decoding && !processing && !saving,
                ) {
                    Text("Pick image")
                }
                Button(
                    onClick = ::enhance,
                    shapes = ButtonDefaults.shapes(),
                    modifier = Modifier.weight(1f),
                    enabled = installed && original != null && !decoding && !processing && !saving,
                ) {
                    Text("ENHANCE")
                }
                Button(
                    onClick = {
                        val result = enhanced
                        if (result != null && bitmapCounter.retain(result.bitmap)) {
                            // Any earlier pending save is replaced and its retain released, so
                            // each pending bitmap holds exactly one save retain.
                            val previous = pendingSave
                            pendingSave = result
                            bitmapCounter.release(previous?.bitmap)
                            saving = true
                            error = null
                            status = "Choose where to save the ${result.scale.label} enhanced PNG…"
                            // The name carries the scale factor; a factor of 4 suggests
                            // fylo_enhanced_4x.png.
                            runCatching { pngSaver.launch("fylo_enhanced_${result.scale.factor}x.png") }
                                .onFailure { cause ->
                                    if (pendingSave === result) {
                                        pendingSave = null
                                        bitmapCounter.release(result.bitmap)
                                    }
                                    saving = false
                                    error = cause.message ?: "The system document picker could not be opened."
                                }
                        } else {
                            error = "The enhanced preview is no longer available to save."
                        }
                    },
                    shapes = ButtonDefaults.shapes(shape = ButtonGroupDefaults.connectedTrailingButtonShape),
                    modifier = Modifier.weight(1f),
                    enabled = enhanced != null && !decoding && !processing && !saving,
                ) {
                    Text("SAVE")
                }
            }
        }
    }
}

/**
 * Shows a bitmap with a title badge, or just the title when there is no bitmap.
 */
@Composable
private fun PreviewPane(
    title: String,
    bitmap: Bitmap?,
    bitmapCounter: BitmapRefCounter,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier,
        shape = AppShapes.card,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Box(
            Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            if (bitmap == null) {
                Text(
                    title,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.titleMedium,
                )
            } else {
                // Keep the bitmap alive while it is on screen.
                DisposableEffect(bitmap, bitmapCounter) {
                    // Keyed on the bitmap, so a new bitmap disposes the old effect first; the
                    // result of retain is passed along with the bitmap.
                    BitmapDisposable(bitmapCounter.retain(bitmap), bitmapCounter, bitmap)
                }
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = title,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(Spacing.extraSmall),
                    contentScale = ContentScale.Fit,
                )
                Surface(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(Spacing.small),
                    shape = AppShapes.badge,
                    color = MaterialTheme.colorScheme.scrim.copy(alpha = 0.58f),
                    contentColor = MaterialTheme.colorScheme.inverseOnSurface,
                ) {
                    Text(
                        title,
                        modifier = Modifier.padding(horizontal = Spacing.small, vertical = Spacing.extraSmall),
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun EnhancerHero(
    available: Boolean,
    installed: Boolean,
    ready: Boolean,
    onEnable: () -> Unit,
) {
    // Remembered so the polygon shape is built once rather than on each recomposition.
    val iconShape = remember { PolygonShape(IconShapes.enhancer) }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.card,
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
    ) {
        Row(
            modifier = Modifier.padding(Spacing.large),
            horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                shape = iconShape,
                color = MaterialTheme.colorScheme.primary,
            ) {
                Icon(
                    Icons.Filled.AutoAwesome,
                    contentDescription = null,
                    modifier = Modifier.padding(Spacing.medium),
                )
            }
            Column(Modifier.weight(1f)) {
                Text("Tiled Real-ESRGAN", style = MaterialTheme.typography.titleMedium)
                // The first failing check picks the text; for example, enabled but not installed
                // shows the install message.
                val label = when {
                    !available -> "Off by default. Enable this plugin before local inference."
                    !installed -> "Install and verify the pinned 4.9 MB ONNX model from Plugins."
                    !ready -> "The verified model is installed, but runtime readiness restored Fylo's built-in tools."
                    else -> "Active for bounded local inference. Results may invent texture; inspect before saving."
                }
                Text(label, style = MaterialTheme.typography.bodyMedium)
                // The button only shows while the plugin is off; onEnable writes the preference,
                // which returns through settingsState and updates pluginPlan.
                if (!available) {
                    Button(onClick = onEnable, shapes = ButtonDefaults.shapes()) {
                        Text("Enable")
                    }
                }
            }
        }
    }
}

/**
 * Reads at most 48 MB from [open] and decodes it, halving the resolution
 * until the image has no more than six million pixels.
 */
internal suspend fun decodeBounded(open: () -> InputStream?): Bitmap {
    // Declared outside withContext so the catch block can recycle a bitmap decoded before a later
    // failure or cancellation.
    var decoded: Bitmap? = null
    try {
        withContext(Dispatchers.IO) {
            // A null stream becomes an IllegalStateException, and use closes the stream whether
            // reading ends normally or throws.
            val bytes = open()?.use { stream ->
                val output = ByteArrayOutputStream()
                // The input is read in 64 KB chunks, with a cancellation check before each read so
                // a cancelled decode stops reading early.
                val buffer = ByteArray(65536)
                var total = 0L
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val read = stream.read(buffer)
                    if (read < 0) break
                    total += read.toLong()
                    // 48 MB
                    if (total > 50331648L) {
                        throw IllegalArgumentException("Images larger than 48 MB are not accepted by the enhancer.")
                    }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            } ?: error("The image could not be opened.")
            val bounds = BitmapFactory.Options()
            var sampleSize = 1
            // The first pass only reads the dimensions into bounds and allocates no pixels.
            bounds.inJustDecodeBounds = true
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            // Data the decoder cannot read leaves the dimensions non-positive, which fails here
            // with an IllegalArgumentException.
            require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Unsupported image format." }
            // Multiplying as Long avoids Int overflow. For a 4000×3000 image, 12,000,000 exceeds
            // the limit, so sampleSize becomes 2 and 2000×1500 is 3,000,000. Doubling keeps the
            // size a power of two.
            while ((bounds.outWidth / sampleSize).toLong() * (bounds.outHeight / sampleSize) > 6000000L) {
                sampleSize *= 2
            }
            val options = BitmapFactory.Options()
            options.inSampleSize = sampleSize
            options.inPreferredConfig = Bitmap.Config.ARGB_8888
            // The second pass decodes the pixels at the chosen sample size; a null result becomes
            // an IllegalStateException.
            decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                ?: error("The image could not be decoded.")
        }
        // A cancellation that arrives after the decode finished is caught below, so the fresh
        // bitmap is recycled instead of returned.
        currentCoroutineContext().ensureActive()
        val bitmap = checkNotNull(decoded)
        // Clearing decoded hands ownership to the caller, so the catch block can no longer recycle
        // the returned bitmap.
        decoded = null
        return bitmap
    } catch (cause: Throwable) {
        // Every failure, cancellation included, recycles a bitmap that was already decoded and
        // then rethrows the original cause.
        decoded?.let { if (!it.isRecycled) it.recycle() }
        throw cause
    }
}
