/*
 * Chooses and draws the icon shown for each file or folder row in Compose. FileIconContent checks
 * for a folder emoji, then a locked path, then asks rememberFileIconModel for an ArtworkIcon and
 * sends each kind to its own composable. Video frames, APK icons, audio art and installed-app
 * badges are loaded off the main thread and kept in one shared bitmap LRU cache. Each loader
 * returns null instead of throwing, so a failed load shows the category glyph. evictCache lets
 * callers shrink or clear that cache.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.toBitmap
import unnamed.AsyncImage
import coil.compose.SubcomposeAsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Locale

// The icon pack and the per-folder appearances are read from LocalIconPack and LocalFolderStyles,
// which FyloRoot provides.
/** Paths of the locked files: they show a lock glyph and never load a preview. */
val LocalLockedPaths = staticCompositionLocalOf<Set<String>> { emptySet() }
/** The tags of each tagged path, drawn as badges on the file rows. */
val LocalTagsByPath = staticCompositionLocalOf<Map<String, List<Tag>>> { emptyMap() }
/**
 * Defaults to 1f when no scale is provided.
 */
val LocalIconScale = staticCompositionLocalOf { 1f }
/**
 * Null by default, and then no folder is ever drawn with an app badge.
 */
val LocalBadgeProvider = staticCompositionLocalOf<BadgeProvider?> { null }

/**
 * One cache for the whole process, with its size fixed once when this file's top-level state is
 * first used.
 */
private val bitmapCache = BitmapCache(calculateCacheSize())
/**
 * Caps decoding at four tasks at a time on the IO pool, so scrolling a long list doesn't start
 * dozens of retriever or package manager calls at once.
 */
private val ioDispatcher = Dispatchers.IO.limitedParallelism(4)

/**
 * The order of checks matters: a folder emoji wins over everything, and a lock wins over any
 * preview, so locked files never reach the loaders below.
 */
@Composable
fun FileIconContent(
    file: FileEntry,
    folder: FolderIconStyle,
    modifier: Modifier = Modifier,
    iconSize: Dp = 24.dp,
    badgeSize: Dp = Dp.Unspecified
) {
    if (file.isDirectory) {
        // A blank or missing emoji falls through to the normal folder icon.
        LocalFolderStyles.current[file.path]?.emoji?.takeIf { it.isNotBlank() }?.let { emoji ->
            Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // The emoji is sized from the icon size: at 24dp it is drawn at 27.6dp, converted
                // to sp with the current density.
                Text(
                    text = emoji,
                    fontSize = with(LocalDensity.current) {
                        (iconSize * 1.15f).toSp()
                    },
                    textAlign = TextAlign.Center,
                )
            }
            return
        }
    }

    // Only files can be locked; a directory path in the set is ignored.
    val locked = !file.isDirectory && file.path in LocalLockedPaths.current
    if (locked) {
        Box(
            modifier.fillMaxSize().background(AppTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Rounded.Lock,
                "Locked",
                Modifier.size(iconSize),
                tint = AppTheme.colorScheme.onSurfaceVariant
            )
        }
        return
    }

    when (val artwork = rememberFileIconModel(file, folder)) {
        is ArtworkIcon.Glyph ->
            Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Icon(artwork.icon, contentDescription = null, modifier = Modifier.size(iconSize), tint = artwork.tint)
            }

        is ArtworkIcon.AssetIcon ->
            AssetIconImage(artwork.path, badgeSize, modifier)

        is ArtworkIcon.Thumbnail ->
            AsyncImage(
                model = artwork.model,
                contentDescription = null,
                modifier = modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )

        is ArtworkIcon.VideoFrame ->
            VideoFrameImage(artwork.path, iconSize, modifier)

        is ArtworkIcon.ApkIcon ->
            ApkIconImage(artwork.path, iconSize, modifier)

        is ArtworkIcon.AudioArt ->
            AudioArtImage(artwork.path, iconSize, modifier)

        is ArtworkIcon.FileCover ->
            FileCoverImage(artwork, iconSize, badgeSize, modifier)

        is ArtworkIcon.BadgedFolder ->
            BadgedFolderImage(artwork, iconSize, badgeSize, modifier)
    }
}

/**
 * The frame comes from the cache, or else from loadVideoFrame, and the video glyph shows until it
 * arrives or if none can be made.
 */
@Composable
private fun VideoFrameImage(path: String, iconSize: Dp, modifier: Modifier) {
    val key = remember(path) { cacheKey(path, "video") }
    // Seeding the state with a synchronous cache read lets a cached frame appear in the first
    // frame with no flicker; the key restarts the producer when the path or its modified time
    // changes.
    val bitmap by produceState(bitmapCache.get(key), key) {
        // A cache hit needs no background work.
        if (value != null) return@produceState
        value = withContext(ioDispatcher) {
            // The cache is checked again on the IO thread because another row with the same key
            // may have filled it in the meantime. A null result is not cached, so the load is
            // tried again the next time this key starts a producer.
            bitmapCache.get(key) ?: loadVideoFrame(path)?.also { bitmapCache.put(key, it) }
        }
    }
    val frame = bitmap
    if (frame != null) {
        Image(
            bitmap = frame,
            contentDescription = null,
            modifier = modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    } else {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Icon(
                categoryIcon(FileCategory.VIDEO),
                contentDescription = null,
                modifier = Modifier.size(iconSize),
                tint = categoryColor(FileCategory.VIDEO)
            )
        }
    }
}

/**
 * Works like VideoFrameImage, but reads the icon from the APK archive and draws it fitted with 4dp
 * padding instead of cropped.
 */
@Composable
private fun ApkIconImage(path: String, iconSize: Dp, modifier: Modifier) {
    val context = LocalContext.current
    val key = remember(path) { cacheKey(path, "apk") }
    val bitmap by produceState(bitmapCache.get(key), key) {
        if (value != null) return@produceState
        value = withContext(ioDispatcher) {
            bitmapCache.get(key) ?: loadApkIcon(context, path)?.also { bitmapCache.put(key, it) }
        }
    }
    val icon = bitmap
    if (icon != null) {
        Image(
            bitmap = icon,
            contentDescription = null,
            modifier = modifier.fillMaxSize().padding(4.dp),
            contentScale = ContentScale.Fit
        )
    } else {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Icon(
                categoryIcon(FileCategory.APK),
                contentDescription = null,
                modifier = Modifier.size(iconSize),
                tint = categoryColor(FileCategory.APK)
            )
        }
    }
}

/**
 * With an unspecified size the asset fills the box, less 4dp of padding; with a given size it is
 * drawn centred at exactly that size.
 */
@Composable
private fun AssetIconImage(path: String, iconSize: Dp, modifier: Modifier) {
    if (iconSize == Dp.Unspecified) {
        AsyncImage(
            model = path,
            contentDescription = null,
            modifier = modifier.fillMaxSize().padding(4.dp),
            contentScale = ContentScale.Fit
        )
    } else {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            AsyncImage(
                model = path,
                contentDescription = null,
                modifier = Modifier.size(iconSize),
                contentScale = ContentScale.Fit
            )
        }
    }
}

/**
 * Works like VideoFrameImage, but shows the picture embedded in the audio file.
 */
@Composable
private fun AudioArtImage(path: String, iconSize: Dp, modifier: Modifier) {
    val key = remember(path) { cacheKey(path, "audio") }
    val bitmap by produceState(bitmapCache.get(key), key) {
        if (value != null) return@produceState
        value = withContext(ioDispatcher) {
            bitmapCache.get(key) ?: loadAudioArt(path)?.also { bitmapCache.put(key, it) }
        }
    }
    val art = bitmap
    if (art != null) {
        Image(
            bitmap = art,
            contentDescription = null,
            modifier = modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    } else {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Icon(
                categoryIcon(FileCategory.AUDIO),
                contentDescription = null,
                modifier = Modifier.size(iconSize),
                tint = categoryColor(FileCategory.AUDIO)
            )
        }
    }
}

/**
 * Coil renders a cover straight from the file; while it loads, or if it can't, the icon pack asset
 * or else the category glyph is shown.
 */
@Composable
private fun FileCoverImage(
    cover: ArtworkIcon.FileCover,
    size: Dp,
    innerSize: Dp,
    modifier: Modifier
) {
    // One placeholder serves both the loading and error slots, so a failed cover looks the same as
    // one still loading.
    val placeholder: @Composable () -> Unit = {
        val asset = cover.assetPath
        if (asset != null) {
            AssetIconImage(asset, innerSize, Modifier)
        } else {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Icon(
                    categoryIcon(cover.category),
                    contentDescription = null,
                    modifier = Modifier.size(size),
                    tint = categoryColor(cover.category)
                )
            }
        }
    }

    SubcomposeAsyncImage(
        model = cover.file,
        contentDescription = null,
        modifier = modifier.fillMaxSize(),
        loading = { placeholder() },
        error = { placeholder() },
        contentScale = ContentScale.Crop
    )
}

/**
 * Draws the folder's asset or glyph and, once the app icon loads, puts it in a circle at the
 * bottom-right corner.
 */
@Composable
private fun BadgedFolderImage(
    folder: ArtworkIcon.BadgedFolder,
    size: Dp,
    innerSize: Dp,
    modifier: Modifier
) {
    val context = LocalContext.current
    // Keyed by package name alone, so every folder matched to the same package shares one cached
    // icon.
    val key = remember(folder.packageName) { "app:${folder.packageName}" }
    val bitmap by produceState(bitmapCache.get(key), key) {
        if (value != null) return@produceState
        value = withContext(ioDispatcher) {
            bitmapCache.get(key) ?: loadInstalledAppIcon(context, folder.packageName)
                ?.also { bitmapCache.put(key, it) }
        }
    }

    Box(modifier.fillMaxSize()) {
        folder.assetPath?.let { asset ->
            AssetIconImage(asset, innerSize, Modifier)
        } ?: Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Icon(
                categoryIcon(FileCategory.FOLDER),
                contentDescription = null,
                modifier = Modifier.size(size),
                tint = categoryColor(FileCategory.FOLDER)
            )
        }

        bitmap?.let { appIcon ->
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .fillMaxSize(0.46f)
                    .clip(CircleShape)
                    .background(AppTheme.colorScheme.surface),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    bitmap = appIcon,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(0.86f).clip(CircleShape),
                    contentScale = ContentScale.Fit
                )
            }
        }
    }
}

/**
 * Picks the artwork in order of priority: folder styles and badges, then covers for local PDF and
 * e-book files, then built-in glyphs for special extensions, then the icon pack, and only then a
 * loaded preview for images, video, APKs and audio.
 */
@Composable
private fun rememberFileIconModel(file: FileEntry, folder: FolderIconStyle): ArtworkIcon {
    if (file.isDirectory) {
        // A per-path style overrides the folder style passed in.
        val style = LocalFolderStyles.current[file.path]?.style ?: folder
        val asset = FileIconMapper.getFolderIconUrl(style, LocalIconPack.current, file.name)
        val badgeProvider = LocalBadgeProvider.current
        // A badge match returns here, so the plain asset or glyph below is used only for folders
        // with no package.
        badgeProvider?.packageNameFor(file.name)?.let { packageName ->
            return ArtworkIcon.BadgedFolder(asset, packageName)
        }
        return if (asset != null) {
            ArtworkIcon.AssetIcon(asset)
        } else {
            ArtworkIcon.Glyph(categoryIcon(FileCategory.FOLDER), categoryColor(FileCategory.FOLDER))
        }
    }

    val pack = LocalIconPack.current
    // Content URIs are left out because the cover is loaded from a java.io.File built from the
    // path.
    if ((file.category == FileCategory.PDF || file.category == FileCategory.EBOOK) && !file.path.startsWith("content://")) {
        return ArtworkIcon.FileCover(
            file = File(file.path),
            assetPath = FileIconMapper.getFileIconUrl(file.name, pack),
            category = file.category
        )
    }

    resolveSpecialExtension(file.name)?.let { return it }

    // An icon pack asset takes priority over image thumbnails and media previews for the same
    // file.
    FileIconMapper.getFileIconUrl(file.name, pack)?.let { asset ->
        return ArtworkIcon.AssetIcon(asset)
    }

    if (file.category == FileCategory.IMAGE) {
        // Coil gets a content URI as a string and a file path as a File.
        val model = if (file.path.startsWith("content://")) file.path else File(file.path)
        return ArtworkIcon.Thumbnail(model)
    }
    if (file.category == FileCategory.VIDEO) return ArtworkIcon.VideoFrame(file.path)
    if (file.category == FileCategory.APK) return ArtworkIcon.ApkIcon(file.path)
    if (file.category == FileCategory.AUDIO) return ArtworkIcon.AudioArt(file.path)

    return ArtworkIcon.Glyph(categoryIcon(file.category), categoryColor(file.category))
}

private fun resolveSpecialExtension(name: String): ArtworkIcon? {
    // The extension is lowercased with Locale.ROOT, so "Book.IPYNB" matches "ipynb" whatever the
    // device locale.
    return when (FileTypes.extensionOf(name).lowercase(Locale.ROOT)) {
        "ipynb" -> ArtworkIcon.Glyph(Icons.Rounded.Notebook, Color(0xFFF37626))
        "mcpack", "mctemplate", "mcaddon", "mcworld" ->
            ArtworkIcon.Glyph(Icons.Rounded.Minecraft, Color(0xFF5B8C32))
        else -> null
    }
}

private fun loadVideoFrame(path: String): ImageBitmap? = loadMediaThumbnail(path)

private fun loadApkIcon(context: Context, path: String): ImageBitmap? =
    loadApkIconFromFile(context, path)

private fun loadInstalledAppIcon(context: Context, packageName: String): ImageBitmap? =
    loadInstalledAppIconByPackage(context, packageName)

private fun loadAudioArt(path: String): ImageBitmap? =
    loadEmbeddedArt(path)

/**
 * Any exception along the way becomes null, and the caller shows the APK glyph instead.
 */
private fun loadApkIconFromFile(context: Context, path: String): ImageBitmap? = runCatching {
    val file = File(path)
    // The read is refused unless the path is a readable regular file whose name ends in ".apk", in
    // any case.
    if (!file.isFile || !file.canRead() || !path.substringAfterLast('.', "").equals("apk", ignoreCase = true)) {
        return@runCatching null
    }

    val packageManager = context.packageManager
    val archiveInfo = packageManager.getPackageArchiveInfo(path, 0) ?: return@runCatching null
    val appInfo = archiveInfo.applicationInfo ?: return@runCatching null
    // Point the archive's application info at the file so its resources can be resolved
    appInfo.sourceDir = path
    appInfo.publicSourceDir = path

    // Loading the icon through the package manager comes first; if that throws, the resources
    // fallback below is tried. Both are rendered at 192×192.
    val bitmap = runCatching { appInfo.loadIcon(packageManager).toBitmap(192, 192) }.getOrNull()
        ?: runCatching {
            val resources = packageManager.getResourcesForApplication(appInfo)
            // Falls back to the logo when the application declares no icon resource; a zero from
            // both means there is nothing to draw.
            val iconRes = if (appInfo.icon != 0) appInfo.icon else archiveInfo.applicationInfo?.logo ?: 0
            if (iconRes != 0) {
                ResourcesCompat.getDrawable(resources, iconRes, null)?.toBitmap(192, 192)
            } else {
                null
            }
        }.getOrNull()

    bitmap?.asImageBitmap()
}.getOrNull()

/**
 * For a package that isn't installed the call throws, and that becomes null, so no badge is drawn.
 */
private fun loadInstalledAppIconByPackage(context: Context, packageName: String): ImageBitmap? = runCatching {
    context.packageManager.getApplicationIcon(packageName).toBitmap(192, 192).asImageBitmap()
}.getOrNull()

/**
 * Decodes the picture embedded in the audio file, scaled down toward 192px.
 */
private fun loadEmbeddedArt(path: String): ImageBitmap? = runCatching {
    MediaMetadataRetriever().run {
        try {
            setDataSource(path)
            embeddedPicture
                ?.let { decodeSampledBitmap(it, 192) }
                ?.asImageBitmap()
        } finally {
            // Release is wrapped so an error there can't replace a result already computed.
            runCatching { release() }
        }
    }
}.getOrNull()

/**
 * An embedded picture, such as cover art in the container, is used first; otherwise frames are
 * sampled at several times and the first bright one is kept.
 */
private fun loadMediaThumbnail(path: String): ImageBitmap? = runCatching {
    val file = File(path)
    if (!file.isFile || !file.canRead()) return@runCatching null

    MediaMetadataRetriever().run {
        try {
            setDataSource(path)

            embeddedPicture
                ?.let { runCatching { decodeSampledBitmap(it, 192) }.getOrNull() }
                ?.let { return@runCatching it.asImageBitmap() }

            // The duration metadata is in milliseconds and is converted to microseconds. A missing
            // or unparseable value gives 0, and then only the fixed targets are tried.
            val durationUs = extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
                ?.times(1000L)
                ?: 0L

            // For a 20 s clip the targets are 1 s, 2 s, 5 s, 10 s and 0 µs; with no duration they
            // are just 1 s and 0. distinct drops repeats, as when a 4 s clip's tenth is also 1 s.
            val targets = buildList {
                add(1_000_000L)
                if (durationUs > 0L) {
                    add(durationUs / 10L)
                    add(durationUs / 4L)
                    add(durationUs / 2L)
                }
                add(0L)
            }.distinct()

            var fallback: Bitmap? = null
            var fallbackBrightness = -1f

            for (target in targets) {
                val frame = extractFrame(this, target) ?: continue
                val brightness = averageBrightness(frame)

                // A frame whose average brightness is at least 24 on the 0–255 scale is returned
                // at once, so later targets are never decoded.
                if (brightness >= 24f) {
                    // The darker frame held back so far is recycled before returning.
                    if (fallback !== frame) fallback?.recycle()
                    return@runCatching frame.asImageBitmap()
                }

                // Only the brightest dark frame is kept; each other frame is recycled at once, so
                // at most two bitmaps are held at a time.
                if (brightness > fallbackBrightness) {
                    fallback?.recycle()
                    fallback = frame
                    fallbackBrightness = brightness
                } else {
                    frame.recycle()
                }
            }

            // If every frame was dark, the brightest one is used; if none decoded, the result is
            // null.
            fallback?.asImageBitmap()
        } finally {
            runCatching { release() }
        }
    }
}.getOrNull()

private fun extractFrame(retriever: MediaMetadataRetriever, atUs: Long): Bitmap? = runCatching {
    // From API 27 the retriever scales the frame itself to fit 192×192.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        retriever.getScaledFrameAtTime(
            atUs,
            MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
            192,
            192
        )
    } else {
        retriever.getFrameAtTime(atUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)?.let { frame ->
            val scale = 192f / maxOf(frame.width, frame.height).coerceAtLeast(1)
            if (scale >= 1f) frame else {
                Bitmap.createScaledBitmap(
                    frame,
                    (frame.width * scale).toInt().coerceAtLeast(1),
                    (frame.height * scale).toInt().coerceAtLeast(1),
                    true
                ).also { scaled ->
                    if (scaled !== frame) frame.recycle()
                }
            }
        }
    }
}.getOrNull()

/**
 * The first pass reads only the image bounds, so the sample size is chosen before any pixels are
 * decoded.
 */
private fun decodeSampledBitmap(bytes: ByteArray, targetPx: Int): Bitmap? {
    val bounds = BitmapFactory.Options()
    bounds.inJustDecodeBounds = true
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
    val width = bounds.outWidth
    val height = bounds.outHeight
    if (width <= 0 || height <= 0) return null

    // Largest power-of-two sample size that keeps both sides at or above the target
    var sampleSize = 1
    // For a 1000×800 image and a 192px target, the sample size grows 1→2→4 and stops because
    // 1000/8 = 125 < 192, so it decodes at 250×200.
    while (width / (sampleSize * 2) >= targetPx && height / (sampleSize * 2) >= targetPx) {
        sampleSize *= 2
    }

    val options = BitmapFactory.Options()
    options.inSampleSize = sampleSize
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
}

/**
 * Takes the mean luma of an 8×8 grid of 64 pixels, weighted 0.299, 0.587 and 0.114 for red, green
 * and blue.
 */
private fun averageBrightness(bitmap: Bitmap): Float {
    val width = bitmap.width
    val height = bitmap.height
    if (width <= 0 || height <= 0) return 0f

    var total = 0f
    var count = 0
    val steps = 8

    repeat(steps) { yIndex ->
        repeat(steps) { xIndex ->
            val x = (xIndex * width / steps).coerceIn(0, width - 1)
            val y = (yIndex * height / steps).coerceIn(0, height - 1)
            val pixel = bitmap.getPixel(x, y)
            total += ((pixel shr 16) and 0xFF) * 0.299f +
                    ((pixel shr 8) and 0xFF) * 0.587f +
                    (pixel and 0xFF) * 0.114f
            count++
        }
    }

    return total / count.toFloat()
}

/**
 * The modified time in the key makes an edited file miss the cache instead of showing a stale
 * preview, e.g. "video:/x/a.mp4:1700000000000". A missing file gives 0.
 */
private fun cacheKey(path: String, kind: String): String {
    val modified = runCatching { File(path).lastModified() }.getOrDefault(0L)
    return "$kind:$path:$modified"
}

/**
 * Takes 6% of the heap limit, kept between 2 MiB and 24 MiB: a 256 MiB heap gives about 15.4 MiB,
 * and a 512 MiB heap is capped at 24 MiB.
 */
private fun calculateCacheSize(): Int {
    val maxMemory = Runtime.getRuntime().maxMemory()
    val target = (maxMemory * 0.06f).toLong()
    return target.coerceIn(2L * 1024L * 1024L, 24L * 1024L * 1024L).toInt()
}

/**
 * Passing true empties the cache.
 */
fun evictCache(evictEverything: Boolean) {
    if (evictEverything) {
        bitmapCache.evictAll()
    } else {
        // Otherwise entries are dropped until the total is half the maximum size. The maximum
        // itself is unchanged, so the cache can fill back up later: with a 24 MiB limit, it trims
        // down to 12 MiB.
        val newMax = bitmapCache.maxSize() / 2
        bitmapCache.trimToSize(newMax)
    }
}
