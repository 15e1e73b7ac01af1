/*
 * Shows a full-screen image viewer that can be swiped and zoomed, plus two bottom sheets: one
 * reads EXIF data and one sets the wallpaper. ImageViewerScreen takes the playlist stashed in the
 * app container's viewer session, builds a view model from it, and drives a HorizontalPager whose
 * pages are ZoomableImage instances; the pager follows the view model's current index. A single
 * chromeVisible flag, flipped by a single tap on any page, controls the top bar, the fit-mode
 * toggle and the system bars. The bars are shown again when the screen leaves composition.
 * ExifSheet gets its fields from readExif, and WallpaperSheet hands the image to WallpaperManager
 * off the main thread.
 */
package com.elmedor.fylofilemanager.feature.viewer

import android.app.Activity
import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.media.ExifInterface
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Wallpaper
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.request.ImageRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import coil.compose.AsyncImage
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import java.io.File
import java.io.IOException
import unnamed.*

/**
 * Full-screen image viewer. Pinch (or double-tap) to zoom, drag to pan,
 * single-tap to toggle the chrome and system bars, horizontal swipe to move
 * between the images of the current list. The top bar and overflow menu
 * offer a photo-info sheet (EXIF with an "Open map" link), printing,
 * encryption and a wallpaper sheet.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun ImageViewerScreen(
    path: String,
    onBack: () -> Unit,
    onEdit: (String) -> Unit,
    onNavigate: (String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val container = LocalAppContainer.current
    val context = LocalContext.current
    // If the parent handed us a sibling playlist (e.g. the photo grid),
    // seed the viewer with it so swiping behaves as if we were sitting in
    // that list; otherwise start with an empty one.
    val stashedPlaylist = remember(path) {
        // The stash is read once per path and used only when its anchorPath equals this path, so a
        // playlist left for a different image is ignored and the viewer starts with an empty list.
        container.viewerSession.playlistState.value
            ?.takeIf { it.anchorPath == path }
            ?.paths
            ?: emptyList()
    }
    val storage = container.storage
    // One-shot: consume the stash so re-entering this viewer through a
    // different entry point doesn't pick the same (now stale) playlist up.
    LaunchedEffect(path) {
        // This clear runs after the remember block above has already captured the list during
        // composition, so the captured playlist survives it; the effect re-runs only when path
        // changes.
        container.viewerSession.playlistState.value = null
    }
    // The key gives each path its own view model instance, and the factory lambda runs only when
    // no instance exists yet for that key, which is the only time the stashed playlist is handed
    // over.
    val viewModel: ImageViewerViewModel = viewModel(
        key = "image_$path",
        factory = ViewModelFactory {
            ImageViewerViewModel(container.fileRepository, path, stashedPlaylist)
        },
    )
    // Collection pauses while the lifecycle is below STARTED, so the pager does not react to list
    // changes while the screen is in the background.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // This entry is built straight from the path and is used until the view model publishes a
    // non-empty list, so the pager always has at least one page.
    val initialEntry = remember(path) { fileEntryFromPath(path) }
    val activeList = uiState.imagePaths.ifEmpty { listOf(initialEntry) }
    // The pager starts on page 0; the effect below moves it to the real index once the list is
    // known. The page count follows activeList, e.g. one page before the list arrives and five
    // once five paths are published.
    val pagerState = rememberPagerState(pageCount = { activeList.size }, initialPage = 0)

    // Move the pager to the view model's current index once the image list
    // arrives, clamped to the list's bounds.
    LaunchedEffect(uiState.currentIndex, uiState.imagePaths.size) {
        // This guard matters while imagePaths is empty: lastIndex is then -1, and coerceIn(0, -1)
        // would throw. With five paths and currentIndex 7, the pager scrolls to page 4.
        if (uiState.imagePaths.isNotEmpty()) {
            pagerState.scrollToPage(uiState.currentIndex.coerceIn(0, uiState.imagePaths.lastIndex))
        }
    }

    // This is evaluated on every recomposition, so the title, share, edit, print and both sheets
    // act on the page shown now. getOrNull covers a currentPage past the end of a shortened list.
    val currentEntry = activeList.getOrNull(pagerState.currentPage) ?: initialEntry

    // Fit mode is held here rather than per page, so the chosen content scale applies to every
    // page of the pager.
    var fitMode by remember { mutableStateOf(FitMode.FIT) }
    var showExif by remember { mutableStateOf(false) }
    var showWallpaper by remember { mutableStateOf(false) }
    var chromeVisible by remember { mutableStateOf(true) }
    // This is null when the context is not an Activity, and then both window effects below leave
    // the system bars untouched.
    val activity = context as? Activity

    // The system bars follow the chrome.
    LaunchedEffect(chromeVisible, activity) {
        activity?.window?.let { window ->
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            // Bars hidden this way can be brought back briefly by a swipe from the screen edge
            // without changing chromeVisible.
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            if (chromeVisible) {
                controller.show(WindowInsetsCompat.Type.systemBars())
            } else {
                controller.hide(WindowInsetsCompat.Type.systemBars())
            }
        }
    }
    // Because this is keyed on the activity, onDispose runs when the viewer leaves composition. It
    // shows the bars again, so a hidden chrome does not leave them hidden for the next screen.
    DisposableEffect(activity) {
        onDispose {
            activity?.window?.let {
                WindowCompat.getInsetsController(it, it.decorView).show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    val primaryAction = rememberPrimaryMenuAction()
    // The Pro flag only changes the encrypt label; the encrypt route is the same either way.
    val isPro by container.billing.isPro.collectAsStateWithLifecycle()
    // The print callback is rebuilt on each recomposition, so the print option follows the current
    // page's file name and is null for names PrintSupport rejects.
    val onPrint: (() -> Unit)? = if (PrintSupport.isPrintable(currentEntry.name)) {
        { PrintSupport.printFromPath(context, currentEntry.path, currentEntry.name) }
    } else {
        null
    }

    ViewerScaffold(
        title = currentEntry.name,
        onBack = onBack,
        onShare = { FileUris.share(context, listOf(currentEntry)) },
        onOpenWithSystemApp = { FileUris.openWith(context, currentEntry) },
        modifier = modifier,
        topBarVisible = chromeVisible,
        actions = {
            IconButton(onClick = { onEdit(currentEntry.path) }, shapes = IconButtonDefaults.shapes()) {
                Icon(Icons.Outlined.Edit, contentDescription = null)
            }
            IconButton(onClick = { showExif = true }, shapes = IconButtonDefaults.shapes()) {
                Icon(Icons.Outlined.Info, contentDescription = null)
            }
        },
        menuItems = listOf(
            ActionItem(primaryAction.icon, primaryAction.label, action = { onNavigate(primaryAction.route) }),
            ActionItem(Icons.Outlined.Info, "Inspect metadata", action = { onNavigate(Routes.metadata(currentEntry.path)) }),
            ActionItem(
                Icons.Outlined.Lock,
                if (isPro) "Encrypt this image" else "Encrypt this image (Pro)",
                action = { onNavigate(Routes.encrypt(currentEntry.path)) },
            ),
            ActionItem(Icons.Outlined.Wallpaper, "Set as wallpaper", action = { showWallpaper = true }),
        ),
        onPrint = onPrint,
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // Every page flips the same chromeVisible flag on a single tap, and isActive lets a
            // page drop its zoom once it is swiped away.
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { pageIndex ->
                ZoomableImage(
                    path = activeList[pageIndex].path,
                    contentScale = fitMode.contentScale,
                    isActive = pageIndex == pagerState.currentPage,
                    onTap = { chromeVisible = !chromeVisible },
                )
            }
            // The fit-mode toggle fades in and out with the top bar and system bars because all
            // three follow chromeVisible.
            AnimatedVisibility(
                visible = chromeVisible,
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = Spacing.medium),
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                // Picking a mode here changes the contentScale passed to every page on the next
                // recomposition.
                ConnectedToggleGroup(
                    items = FitMode.entries,
                    selected = fitMode,
                    onSelect = { fitMode = it },
                    labelOf = { it.label },
                    iconOf = { it.icon },
                )
            }
        }
    }

    // Sheets live outside ViewerScaffold since they're siblings of the whole viewer.
    if (showExif) {
        // The sheet is built from the entry that is current when it opens, and the map label is
        // that entry's file name.
        ExifSheet(
            file = File(currentEntry.path),
            name = currentEntry.name,
            onDismiss = { showExif = false },
            onOpenMap = { latitude, longitude -> context.openLocation(latitude, longitude, currentEntry.name) },
        )
    }
    if (showWallpaper) {
        // WallpaperSheet decides between the content-URI branch and the file branch from this
        // File's path through contentUriOf.
        WallpaperSheet(
            file = File(currentEntry.path),
            onDismiss = { showWallpaper = false },
        )
    }
}

/** EXIF sheet: name, size, dimensions, taken time, camera, exposure, coordinates, and a way to open the location in a maps app. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
internal fun ExifSheet(
    file: File,
    name: String,
    onDismiss: () -> Unit,
    onOpenMap: (Double, Double) -> Unit,
) {
    val sheetState = rememberModalBottomSheetState()
    // EXIF is read once per file path and kept across recompositions. Any exception from readExif,
    // such as an IOException for an unreadable file, leaves exif null, and the sheet then shows
    // only the name, the size and the no-location line.
    val exif = remember(file.path) { runCatching { readExif(file.path) }.getOrNull() }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, shape = AppShapes.sheet) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.medium)
                .padding(bottom = Spacing.large),
            verticalArrangement = Arrangement.spacedBy(Spacing.small),
        ) {
            Text("Photo info", style = MaterialTheme.typography.titleMedium)
            InfoLine("Name", name)
            // File.length returns 0 for a missing file, and a SecurityException becomes null here,
            // so the size line shows a formatted zero in both cases.
            val size = runCatching { file.length() }.getOrNull()
            InfoLine("Size", FormatHelper.formatFileSize(size ?: 0L))
            exif?.dimensions?.let { InfoLine("Dimensions", it) }
            exif?.taken?.let { InfoLine("Taken", it) }
            // For example, make "Canon" with a null model gives "Canon", while both null give an
            // empty string and the line is skipped.
            val camera = listOfNotNull(exif?.make, exif?.model).joinToString(" ").trim()
            if (camera.isNotBlank()) InfoLine("Camera", camera)
            // Each part appears only when its tag exists. For example, aperture "2.8", exposure
            // time "0.008" and ISO "100" read as "ƒ/2.8 · 0.008s · ISO 100".
            val exposure = listOfNotNull(
                exif?.aperture?.let { "ƒ/$it" },
                exif?.shutter?.let { "${it}s" },
                exif?.iso?.let { "ISO $it" },
                exif?.focalLength?.let { "${it}mm" },
            ).joinToString(" · ")
            if (exposure.isNotBlank()) InfoLine("Exposure", exposure)
            val latitude = exif?.latitude
            val longitude = exif?.longitude
            // Both coordinates come from the same getLatLong call in readExif, so they are either
            // both set or both null.
            if (latitude != null && longitude != null) {
                // Five decimals are kept, e.g. 48.8583701 and 2.2944813 print as "48.85837,
                // 2.29448"; format uses the default locale, so the decimal separator follows it.
                InfoLine("Location", "%.5f, %.5f".format(latitude, longitude))
                TextButton(
                    onClick = { onOpenMap(latitude, longitude) },
                    shapes = ButtonDefaults.shapes(),
                    modifier = Modifier.fillMaxWidth().padding(top = Spacing.small),
                ) { Text("Open map") }
            } else {
                Text(
                    "No location data in this photo.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * This shows a muted label above its value and is used for every row of the EXIF sheet.
 */
@Composable
private fun InfoLine(label: String, value: String) {
    Column {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        Text(value, style = MaterialTheme.typography.bodyLarge)
    }
}

/** Wallpaper-set sheet: home / lock / both screen targets. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun WallpaperSheet(
    file: File,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // While busy, the three target buttons are disabled and dismissal is blocked. error holds the
    // last failure message and is cleared at the start of each attempt.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The which parameter is a WallpaperManager flag mask, and null selects the one-argument
    // setters; every button here passes a non-null flag.
    fun apply(which: Int?) {
        busy = true
        error = null
        // The coroutine runs in the composition's scope, so it is cancelled if the sheet leaves
        // composition before the wallpaper is set.
        scope.launch {
            // runCatching wraps the whole IO block, so the IllegalStateException thrown below and
            // any error from the wallpaper service both end in onFailure, where the message is
            // shown.
            runCatching {
                withContext(Dispatchers.IO) {
                    // Content URIs go through the ContentResolver because they cannot be opened as
                    // a filesystem path.
                    val contentUri = contentUriOf(file)
                    if (contentUri != null) {
                        // Content URIs are streamed to the wallpaper service rather than decoded here.
                        val stream = context.contentResolver.openInputStream(contentUri)
                            ?: throw IllegalStateException("Couldn't decode this image.")
                        val uriManager = WallpaperManager.getInstance(context)
                        stream.use {
                            // Here the crop hint is null, the true argument allows backup, and the
                            // flag picks the home screen, the lock screen or both.
                            if (which != null) uriManager.setStream(it, null, true, which) else uriManager.setStream(it)
                        }
                        // This return skips the bitmap branch below; the stream has already been
                        // closed by use, whether setStream succeeded or threw.
                        return@withContext
                    }
                    // Bound the bitmap so an enormous source photo can't OOM the decode.
                    val bitmap = BitmapDecoder.decodeSampled(file.absolutePath, maxDimension = 2560)
                        ?: throw IllegalStateException("Couldn't decode this image.")
                    val manager = WallpaperManager.getInstance(context)
                    if (which != null) {
                        // The same arguments as the stream branch are used: no crop hint, backup
                        // allowed, and the chosen target flag.
                        manager.setBitmap(bitmap, null, true, which)
                    } else {
                        manager.setBitmap(bitmap)
                    }
                }
            }.onSuccess {
                busy = false
                // On success the sheet closes through onDismiss directly, so the busy check on the
                // sheet's own dismiss request does not apply here.
                onDismiss()
            }.onFailure {
                busy = false
                // An exception without a message falls back to a generic text; the sheet stays
                // open so the user can try another target.
                error = it.message ?: "Couldn't set the wallpaper."
            }
        }
    }
    // A dismiss request is ignored while the wallpaper is being applied.
    ModalBottomSheet(onDismissRequest = { if (!busy) onDismiss() }, shape = AppShapes.sheet) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.medium)
                .padding(bottom = Spacing.large),
            verticalArrangement = Arrangement.spacedBy(Spacing.small),
        ) {
            Text("Set as wallpaper", style = MaterialTheme.typography.titleMedium)
            Text("Choose where this image should appear.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            TextButton(
                onClick = { apply(WallpaperManager.FLAG_SYSTEM) },
                shapes = ButtonDefaults.shapes(),
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            ) { Text("Home screen") }
            TextButton(
                onClick = { apply(WallpaperManager.FLAG_LOCK) },
                shapes = ButtonDefaults.shapes(),
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            ) { Text("Lock screen") }
            // The bitwise OR of both flags lets a single set call apply the image to the home and
            // lock screens together.
            TextButton(
                onClick = { apply(WallpaperManager.FLAG_SYSTEM or WallpaperManager.FLAG_LOCK) },
                shapes = ButtonDefaults.shapes(),
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            ) { Text("Both") }
            if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun ZoomableImage(
    path: String,
    contentScale: ContentScale = ContentScale.Fit,
    isActive: Boolean = true,
    onTap: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Only this exact scheme prefix is recognised; any other string is treated as a filesystem
    // path.
    val isUri = path.startsWith("content://")
    // For plain filesystem paths, the file's size/mtime is a stable,
    // content-relevant cache key: an in-place encrypt/decrypt changes both,
    // which is exactly when the decoder must not keep serving stale bytes
    // for a path string that hasn't changed. Content URIs can't `File`
    // themselves; their version and size stay 0.
    val file = remember(path) { if (isUri) null else File(path) }
    // lastModified and length are read on every recomposition, not remembered, so a rewritten file
    // is noticed the next time this page recomposes; both return 0 for a missing file.
    val fileVersion = file?.lastModified() ?: 0L
    val fileSize = file?.length() ?: 0L
    // Content URIs (from the document picker) are loaded as a Uri rather than a File.
    val data = remember(path) {
        if (isUri) Uri.parse(path) else File(path)
    }
    // For example, path /sdcard/a.jpg with mtime 5000 and size 204800 gives
    // "/sdcard/a.jpg:5000:204800". Rewriting the file changes the key, and that forces a fresh
    // load past both caches.
    val cacheKey = remember(path, fileVersion, fileSize) { "$path:$fileVersion:$fileSize" }
    // The request is rebuilt only when the key or the data changes, so AsyncImage does not get a
    // new model on every recomposition.
    val request = remember(cacheKey, data) {
        ImageRequest.Builder(context)
            .data(data)
            .memoryCacheKey(cacheKey)
            .diskCacheKey(cacheKey)
            .build()
    }
    // Zoom and pan are keyed by path, so a pager slot reused for another image starts at the
    // fitted size. viewSize is not keyed, and onSizeChanged keeps it current.
    var scale by remember(path) { mutableFloatStateOf(1f) }
    var offset by remember(path) { mutableStateOf(Offset.Zero) }
    var viewSize by remember { mutableStateOf(IntSize.Zero) }
    // Each gesture step multiplies the scale and clamps it to the range 1 to MAX_ZOOM, so pinching
    // past either end stops there.
    val transformState = rememberTransformableState { zoomChange, panChange, _ ->
        scale = (scale * zoomChange).coerceIn(1f, MAX_ZOOM)
        // The pan limit is half of the extra size the zoom adds. For example, a 1000 px wide view
        // at scale 2 allows x offsets from -500 to 500, which keeps the scaled image's edges at or
        // beyond the view's edges.
        val maxX = viewSize.width * (scale - 1f) / 2f
        val maxY = viewSize.height * (scale - 1f) / 2f
        // At the fitted size the image stays centred, so a pan only moves a zoomed image.
        offset = if (scale > 1f) {
            (offset + panChange).let { Offset(it.x.coerceIn(-maxX, maxX), it.y.coerceIn(-maxY, maxY)) }
        } else {
            Offset.Zero
        }
    }
    // A page that is no longer the current one drops its zoom.
    LaunchedEffect(isActive) {
        // Only the reset direction is handled; a page that becomes active again keeps the scale of
        // 1 it was reset to.
        if (!isActive) {
            scale = 1f
            offset = Offset.Zero
        }
    }
    AsyncImage(
        model = request,
        contentDescription = null,
        modifier = modifier
            .fillMaxSize()
            .clipToBounds()
            .onSizeChanged { viewSize = it }
            .pointerInput(path) {
                // pointerInput is keyed by path, so the detector restarts for a new image.
                // Double-tap switches between the fitted size and MAX_ZOOM. Zooming in keeps the
                // offset, which is zero at scale 1. Because a double-tap handler is given, a
                // single tap fires only after the double-tap timeout.
                detectTapGestures(
                    onTap = { onTap() },
                    onDoubleTap = {
                        if (scale > 1f) {
                            scale = 1f
                            offset = Offset.Zero
                        } else {
                            scale = MAX_ZOOM
                        }
                    },
                )
            }
            // Panning is taken only while zoomed, so at the fitted size a swipe turns the page.
            .transformable(transformState, canPan = { scale > 1f })
            .graphicsLayer {
                // graphicsLayer scales around the layer's centre by default, and the symmetric pan
                // limits computed above rely on that.
                scaleX = scale
                scaleY = scale
                translationX = offset.x
                translationY = offset.y
            },
        contentScale = contentScale,
    )
}

// ------------------------------------------------------------------------
// Helpers
// ------------------------------------------------------------------------

private const val MAX_ZOOM = 3f

/** File collapses the "//" of a content URI into "/"; this restores the URI, or returns null for a plain path. */
private fun contentUriOf(file: File): Uri? =
    file.path.takeIf { it.startsWith("content:/") }?.let { Uri.parse("content://" + it.removePrefix("content:/")) }

/**
 * Builds a FileEntry from the path string alone. runCatching turns a SecurityException into a size
 * of -1 and a time of 0, while a missing file reports 0 for both. A name starting with a dot marks
 * the entry as hidden.
 */
private fun fileEntryFromPath(path: String): FileEntry {
    val file = File(path)
    return FileEntry(
        id = path,
        name = file.name,
        path = path,
        parentPath = file.parent,
        isDirectory = false,
        sizeBytes = runCatching { file.length() }.getOrDefault(-1L),
        lastModified = runCatching { file.lastModified() }.getOrDefault(0L),
        mimeType = MimeTypes.guess(file.name),
        category = MimeTypes.category(file.name, isDirectory = false),
        isHidden = file.name.startsWith("."),
        source = EntryKind.FILE,
    )
}

/**
 * The ExifInterface constructor throws IOException for a file it cannot read; ExifSheet catches
 * this and shows no EXIF fields. Every tag goes through getAttr, so blank values count as missing.
 */
@Throws(IOException::class)
private fun readExif(path: String): ExifData {
    val ei = ExifInterface(path)
    // The primary dimension tag is used first, with the Exif pixel-dimension tag as the fallback.
    // Dimensions are shown only when both a width and a height are found.
    // ExifInterface reports "0" for a file without EXIF (a PNG): the decoded bounds serve then.
    val bounds by lazy {
        // Because of lazy, this header-only decode runs only when an EXIF width or height is
        // missing or "0". If the decode fails, outWidth and outHeight stay at -1, and the checks
        // below drop them.
        android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { android.graphics.BitmapFactory.decodeFile(path, it) }
    }
    // For example, a missing TAG_IMAGE_WIDTH with TAG_PIXEL_X_DIMENSION "4032" gives "4032". If
    // the tag chosen first reads "0", the decoded bounds width is used and the pixel tag is not
    // tried.
    val width = (ei.getAttr(ExifInterface.TAG_IMAGE_WIDTH) ?: ei.getAttr(ExifInterface.TAG_PIXEL_X_DIMENSION))?.takeIf { it != "0" }
        ?: bounds.outWidth.takeIf { it > 0 }?.toString()
    val height = (ei.getAttr(ExifInterface.TAG_IMAGE_LENGTH) ?: ei.getAttr(ExifInterface.TAG_PIXEL_Y_DIMENSION))?.takeIf { it != "0" }
        ?: bounds.outHeight.takeIf { it > 0 }?.toString()
    val latLong = FloatArray(2)
    // getLatLong fills the array with latitude and then longitude, and returns false when GPS tags
    // are absent, leaving both coordinates null.
    val hasLatLong = ei.getLatLong(latLong)
    return ExifData(
        dimensions = if (width != null && height != null) "$width × $height" else null,
        make = ei.getAttr(ExifInterface.TAG_MAKE),
        model = ei.getAttr(ExifInterface.TAG_MODEL),
        taken = ei.getAttr(ExifInterface.TAG_DATETIME),
        shutter = ei.getAttr(ExifInterface.TAG_EXPOSURE_TIME),
        iso = ei.getAttr(ExifInterface.TAG_ISO_SPEED_RATINGS),
        aperture = ei.getAttr(ExifInterface.TAG_F_NUMBER),
        focalLength = ei.getAttr(ExifInterface.TAG_FOCAL_LENGTH),
        latitude = if (hasLatLong) latLong[0].toDouble() else null,
        longitude = if (hasLatLong) latLong[1].toDouble() else null,
    )
}

/**
 * Blank values are treated like absent tags, so callers get either a non-blank string or null.
 */
private fun ExifInterface.getAttr(tag: String): String? =
    getAttribute(tag)?.takeIf { it.isNotBlank() }

/**
 * Hands a `geo:` URI for the photo's coordinates, labelled with [label],
 * off to whatever maps app the user has installed.
 */
private fun Context.openLocation(latitude: Double, longitude: Double, label: String) {
    // The coordinates appear both as the geo point and in the q query, with the label URI-encoded
    // in parentheses. For example, 1.5, 2.25 and the label "a b.jpg" give
    // geo:1.5,2.25?q=1.5,2.25(a%20b.jpg).
    val gmmIntentUri = Uri.parse("geo:$latitude,$longitude?q=$latitude,$longitude(${Uri.encode(label)})")
    // FLAG_ACTIVITY_NEW_TASK lets the intent start even when this Context is not an Activity.
    val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // A failure to start the activity, such as having no app that handles geo URIs, is swallowed,
    // and the button then does nothing.
    runCatching { startActivity(mapIntent) }
}
