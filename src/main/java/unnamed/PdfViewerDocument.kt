package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.LruCache
import androidx.compose.runtime.mutableStateOf
import com.tom_roush.pdfbox.cos.COSDictionary
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode
import com.tom_roush.pdfbox.text.PDFTextStripper
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.text.DateFormat
import java.util.Calendar
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * An opened PDF. Pages are rasterized through a [PageSource] (the platform renderer, or a PDFBox
 * based fallback for protected or damaged files); PDFBox serves metadata, outline and page text.
 *
 * Thread-safety:
 *  - [renderer] and the lifecycle flags are @Volatile;
 *  - renderer operations are serialized by [documentLock];
 *  - PDFBox document reads (info, outline, text) are serialized by [outlineLock].
 */
class PdfViewerDocument(context: Context, private val path: String) {

    @Volatile private var renderer: PageSource? = null
    /**
     * Read and written only under outlineLock; cached after the first successful PDFBox load.
     */
    private var document: PDDocument? = null
    /**
     * Never reset, so once a PDFBox load fails, info, outline and text stay empty even after a
     * later re-open.
     */
    private var loadFailed = false

    private val file: File? = if (path.startsWith(CONTENT_SCHEME)) null else File(path)
    private val uri: Uri? = if (path.startsWith(CONTENT_SCHEME)) Uri.parse(path) else null

    // The Application context — the Activity is never retained.
    private val context = context.applicationContext

    /** Observable lifecycle. Writes happen on [Dispatchers.IO]; the UI reads it. */
    private val state = mutableStateOf<PdfState>(PdfState.Opening(LoadPhase.OPENING))
    val pipelineState: PdfState get() = state.value
    val isReady: Boolean get() = pipelineState is PdfState.Ready

    /** Serializes renderer page operations. */
    private val documentLock = Mutex()
    /** Serializes PDFBox document access (metadata, outline, text). */
    private val outlineLock = Mutex()

    /** Page count of the installed renderer. */
    var pageCount: Int = 0
        private set

    /** The file the document finally opened from; PDFBox reloads from it. */
    @Volatile private var openedFile: File? = null

    /** The password the document opened with (for repeat loads); null if none is needed. */
    @Volatile private var documentPassword: String? = null

    /** Whether the opened document is encrypted (drives the Info dialog). */
    @Volatile private var encryptedDocument = false

    // -- Lazy aspects --
    @Volatile private var pageAspects: FloatArray = FloatArray(0)
    /**
     * Used for every page until page 0's real size is known. This value is a portrait shape, with
     * width below height.
     */
    @Volatile private var firstAspect = 0.7071f

    /** Quarter turns clockwise applied to every page (0..3). */
    @Volatile var rotationTurns: Int = 0
        private set

    /**
     * Once set it is never cleared; open() and loadDocument() check it to stop work on a closed
     * document.
     */
    @Volatile private var closed = false

    // -- State mutation owned by the pipeline --

    private fun setState(value: PdfState) {
        state.value = value
    }

    /**
     * Swap in a freshly-created [PageSource]: close the previous renderer, clear the bitmap cache,
     * then install the new renderer and reset the page count and aspects. Must be called while
     * [documentLock] is held.
     */
    private fun installRenderer(newRenderer: PageSource) {
        // The old renderer is closed before the swap. Cache keys carry no renderer identity, so
        // the cache must be emptied too, or bitmaps from the previous document would be served.
        renderer?.close()
        renderer = newRenderer
        cache.evictAll()
        pageCount = newRenderer.pageCount
        // NaN marks an aspect not yet seen; getPageAspect falls back to firstAspect for it.
        val aspects = FloatArray(newRenderer.pageCount) { Float.NaN }
        pageAspects = aspects
        // A failing size query on page 0 is tolerated and keeps the previous firstAspect.
        runCatching { newRenderer.pageSize(0) }.getOrNull()?.let { (w, h) ->
            if (w > 0f && h > 0f) {
                firstAspect = w / h
                pageAspects[0] = firstAspect
            }
        }
    }

    // -- Lifecycle --

    /** Closes the document on a background thread and deletes its cache directory. Idempotent. */
    fun close() {
        if (closed) return
        // The work runs on its own thread, so close() never blocks its caller on either lock.
        closed = true
        Thread {
            runBlocking {
                // The renderer is closed under documentLock first, then the PDFBox document under
                // outlineLock, so the two locks are never held together.
                documentLock.withLock { closeRendererAndCache() }
                outlineLock.withLock {
                    runCatching { document?.close() }
                    document = null
                }
            }
            // The directory is deleted only after both closes, so no open renderer still reads
            // readable.pdf or source.pdf.
            runCatching { cacheDir.deleteRecursively() }
        }.apply {
            name = "PdfDocument-close"
            start()
        }
    }

    private fun closeRendererAndCache() {
        renderer?.close()
        renderer = null
        cache.evictAll()
    }

    // -- Cache --

    /** A decoded-bitmap LRU cache sized in KB. */
    private class BitmapLruCache(capacity: Int) : LruCache<String, Bitmap>(capacity) {
        /**
         * Size is counted in KB to match the capacity from cacheSizeKb(); a bitmap under 1 KB
         * counts as 0.
         */
        override fun sizeOf(key: String, value: Bitmap): Int = value.allocationByteCount / 1024
    }

    private val cache = BitmapLruCache(cacheSizeKb())

    /** Record a page aspect seen while rendering. Allocation-free. */
    private fun recordPageSize(pageIndex: Int, pageWith: Float, pageHeight: Float) {
        // Zero or negative sizes are ignored, so the slot stays NaN and the fallback aspect is
        // used.
        if (pageWith <= 0f || pageHeight <= 0f) return
        // This local snapshot matters because installRenderer may replace the array mid-render.
        // The bounds check keeps an index from an older, longer document from overflowing it.
        val arr = pageAspects
        if (pageIndex in arr.indices) arr[pageIndex] = pageWith / pageHeight
    }

    /**
     * The width used both to render and as the cache-key width component. Callers must pass the same
     * clamped value, or a late request can write a bitmap under a key lookups never compute.
     */
    internal fun clampWidth(widthPx: Int): Int = widthPx.coerceIn(1, MAX_PAGE_WIDTH_PX)

    /**
     * For example, page 3 at width 1080 with one quarter turn gives the key "3@1080@1".
     */
    private fun cacheKey(pageIndex: Int, clampedWidth: Int, rotation: Int) =
        "$pageIndex@$clampedWidth@$rotation"

    /** Cache hit on the main thread, or null (the caller then does a suspending [render]). */
    fun getCachedBitmap(pageIndex: Int, widthPx: Int): Bitmap? =
        cache.get(cacheKey(pageIndex, clampWidth(widthPx), rotationTurns))

    /** Width / height of a page as shown, falling back to the first page's aspect. */
    fun getPageAspect(pageIndex: Int): Float {
        val a = pageAspects
        val base = a.getOrNull(pageIndex)?.takeIf { !it.isNaN() && it > 0f } ?: firstAspect
        // Odd quarter turns swap the displayed width and height.
        return if (rotationTurns % 2 == 1) 1f / base else base
    }

    /** Turns every page a further quarter turn clockwise. */
    fun rotate() {
        // Rotation is part of the cache key, so bitmaps from the previous rotation are never
        // returned for the new one.
        rotationTurns = (rotationTurns + 1) % 4
    }

    // -- Open pipeline helpers --

    /** Classify an open failure into the reason shown to the user. */
    private fun classifyFailure(throwable: Throwable): FailureReason = when {
        // A missing file wins over any exception type.
        file != null && !file.exists() -> FailureReason.MISSING
        throwable is FileNotFoundException && throwable.message?.contains("ENOENT") == true -> FailureReason.MISSING
        uri != null && StorageAccess.isAccessDenial(throwable) -> FailureReason.ACCESS_DENIED
        else -> FailureReason.UNREADABLE
    }

    private fun ensurePdfBox() {
        // Initialisation failure is swallowed; the following PDFBox load then fails and is handled
        // as a load failure.
        runCatching { initPdfBox(context) }
    }

    /**
     * Load the PDFBox document for the opened file, or return the one already cached. Only loads
     * once the document is ready; a failed load is not retried. Called under [outlineLock].
     */
    private fun loadDocument(): PDDocument? {
        document?.let { return it }
        // A document that is not yet Ready has no openedFile or documentPassword to load from.
        if (closed || loadFailed || !isReady) return null
        ensurePdfBox()
        val source = openedFile
        // An empty password is used when none was needed.
        val password = documentPassword ?: ""
        val loaded = runCatching {
            if (source != null) {
                PDDocument.load(source, password, pdfBoxMemoryUsage())
            } else if (uri == null) {
                null
            } else {
                context.contentResolver.openInputStream(uri)?.use {
                    PDDocument.load(it, password, pdfBoxMemoryUsage())
                }
            }
        }.getOrNull()
        if (loaded == null) loadFailed = true
        document = loaded
        return loaded
    }

    /** Opens the original source read-only: the file directly, or the content Uri. */
    private fun openSourceDescriptor(): ParcelFileDescriptor? {
        file?.let { return ParcelFileDescriptor.open(it, ParcelFileDescriptor.MODE_READ_ONLY) }
        // file is null here, so uri is set.
        return context.contentResolver.openFileDescriptor(uri!!, "r")
    }

    /**
     * Copy the streamed Uri source into the cache, reporting copy progress (0..1).
     * Returns the cached [File] or a classified failure.
     */
    private suspend fun copySourceToCache(): CopyResult {
        val u = uri ?: return CopyResult.Unavailable(FailureReason.UNREADABLE)
        val target = File(cacheDir, SOURCE_FILE_NAME)
        setState(PdfState.Opening(LoadPhase.COPYING, 0f))
        return try {
            cacheDir.mkdirs()
            // A size of -1 (unknown or unreadable) disables progress updates, and the bar stays at
            // 0.
            val declaredSize = runCatching {
                context.contentResolver.openFileDescriptor(u, "r")?.use { it.statSize } ?: -1L
            }.getOrDefault(-1L)
            context.contentResolver.openInputStream(u)?.use { input ->
                FileOutputStream(target).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var copied = 0L
                    var lastPct = -1
                    while (true) {
                        // Cancellation is checked once per 64 KiB chunk.
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        copied += read
                        if (declaredSize > 0) {
                            // State is written only when the whole percent changes, about 101
                            // writes at most. For example, 65,536 of 10,000,000 bytes gives 0%.
                            val pct = ((copied * 100) / declaredSize).toInt()
                            if (pct != lastPct) {
                                lastPct = pct
                                // The stream may deliver more bytes than declared, so the fraction
                                // is capped at 1.
                                val fraction = (copied.toFloat() / declaredSize.toFloat()).coerceIn(0f, 1f)
                                setState(PdfState.Opening(LoadPhase.COPYING, fraction))
                            }
                        }
                    }
                }
            } ?: return CopyResult.Unavailable(FailureReason.UNREADABLE)
            // An empty copy can hold no PDF, so it is reported as unreadable.
            if (target.length() <= 0L) return CopyResult.Unavailable(FailureReason.UNREADABLE)
            CopyResult.Copied(target)
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Throwable) {
            CopyResult.Unavailable(classifyFailure(throwable))
        }
    }

    /**
     * Try to open [descriptor] with the platform renderer and install it. Returns null on success,
     * a [SourceUnavailable] when the source cannot be read at all, or the renderer's failure.
     */
    private suspend fun tryPlatform(
        password: String?,
        descriptor: () -> ParcelFileDescriptor?,
    ): Throwable? {
        val fd = try {
            descriptor() ?: return SourceUnavailable(FailureReason.UNREADABLE)
        } catch (throwable: Throwable) {
            return SourceUnavailable(classifyFailure(throwable))
        }
        val platform = try {
            PlatformPageRenderer(fd, password)
        } catch (throwable: Throwable) {
            // The descriptor is closed here only when construction fails; after success the
            // renderer owns it.
            runCatching { fd.close() }
            return throwable
        }
        // A zero-page result counts as a failure so the pipeline falls through to PDFBox.
        if (platform.pageCount <= 0) {
            platform.close()
            return IOException("The platform renderer found no pages.")
        }
        documentLock.withLock { installRenderer(platform) }
        return null
    }

    // -- Info + outline --

    /** Document info for the Info dialog. Runs off the main thread. */
    suspend fun info(): PdfInfo = withContext(Dispatchers.IO) {
        // The page size is read before taking outlineLock, so documentLock is never held inside
        // outlineLock.
        val firstPage = firstPageSize()
        outlineLock.withLock {
            val doc = loadDocument()
            val meta = runCatching { doc?.documentInformation }.getOrNull()
            PdfInfo(
                title = sanitizeMetadata(runCatching { meta?.title }.getOrNull()),
                author = sanitizeMetadata(runCatching { meta?.author }.getOrNull()),
                subject = sanitizeMetadata(runCatching { meta?.subject }.getOrNull()),
                keywords = sanitizeMetadata(runCatching { meta?.keywords }.getOrNull()),
                creator = sanitizeMetadata(runCatching { meta?.creator }.getOrNull()),
                producer = sanitizeMetadata(runCatching { meta?.producer }.getOrNull()),
                created = formatInfoDate(runCatching { meta?.creationDate }.getOrNull()),
                modified = formatInfoDate(runCatching { meta?.modificationDate }.getOrNull()),
                pageCount = pageCount,
                fileSizeBytes = fileSize(),
                encrypted = encryptedDocument || runCatching { doc?.isEncrypted }.getOrNull() == true,
                firstPageSize = firstPage?.let { (w, h) -> "${px(w)} × ${px(h)} pt" },
            )
        }
    }

    private fun sanitizeMetadata(value: String?): String? =
        value?.trim()?.takeIf { it.isNotEmpty() }?.take(300)

    private fun formatInfoDate(calendar: Calendar?): String? =
        calendar?.let {
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(it.time)
        }

    private fun px(value: Float): String = value.roundToInt().toString()

    private fun fileSize(): Long {
        file?.let { return it.length() }
        val size = runCatching {
            context.contentResolver.openFileDescriptor(uri!!, "r")?.use { it.statSize }
        }.getOrNull()
        // An unknown or negative size is reported as 0.
        return size?.coerceAtLeast(0L) ?: 0L
    }

    private suspend fun firstPageSize(): Pair<Float, Float>? =
        documentLock.withLock {
            runCatching { renderer?.pageSize(0) }.getOrNull()
        }

    /**
     * Read the table of contents off the main thread, bounded by depth and item count. One malformed
     * bookmark must never poison the whole outline, so a failing branch terminates locally.
     */
    suspend fun outline(): List<OutlineEntry> = withContext(Dispatchers.IO) {
        outlineLock.withLock {
            val doc = loadDocument() ?: return@withLock emptyList()
            val outline = runCatching { doc.documentCatalog?.documentOutline }.getOrNull()
                ?: return@withLock emptyList()
            // Page dictionary -> zero-based index, built only when a bookmark needs it.
            val pageIndexByObject = lazy {
                val map = HashMap<COSDictionary, Int>()
                runCatching {
                    doc.pages.forEachIndexed { pageIndex, page -> map[page.cosObject] = pageIndex }
                }
                map
            }
            val entries = ArrayList<OutlineEntry>()
            fun walk(node: PDOutlineNode, depth: Int) {
                // The limits are a depth of 8 and 2000 entries in total.
                if (depth > 8 || entries.size >= 2000) return
                val seen = HashSet<COSDictionary>()
                var item = runCatching { node.firstChild }.getOrNull()
                while (item != null && entries.size < 2000) {
                    val current: PDOutlineItem = item
                    // A sibling chain that loops back to an item already visited ends here.
                    if (!seen.add(current.cosObject)) break
                    val title = runCatching { current.title }.getOrNull()?.trim()?.take(200)
                    val pageIndex = runCatching {
                        resolvePageIndex(doc, current) { pageIndexByObject.value }
                    }.getOrNull()
                    // Items without a title or page are dropped, but their children are still
                    // walked.
                    if (title != null && !title.isBlank() && pageIndex != null) {
                        entries += OutlineEntry(title, pageIndex, depth)
                    }
                    // The depth limit also stops a cyclic malformed outline.
                    walk(current, depth + 1)
                    item = runCatching { current.nextSibling }.getOrNull()
                }
            }
            // An exception escaping the walk keeps the entries collected so far.
            runCatching { walk(outline, 0) }
            entries
        }
    }

    /** Zero-based page a bookmark points at, or null when it has no page destination. */
    private fun resolvePageIndex(
        doc: PDDocument,
        item: PDOutlineItem,
        index: () -> Map<COSDictionary, Int>,
    ): Int? {
        val page = runCatching { item.findDestinationPage(doc) }.getOrNull()
        if (page != null) {
            // A page missing from the map falls through to the destination's own page number.
            index()[page.cosObject]?.let { return it }
        }
        val destination = runCatching { item.destination }.getOrNull() as? PDPageDestination
        if (destination != null) {
            // A failed read yields -1 and is rejected; only non-negative numbers are returned.
            val number = runCatching { destination.pageNumber }.getOrDefault(-1)
            if (number >= 0) return number
        }
        return null
    }

    /**
     * Extracted plain text of one zero-based page. Returns "" for a page that has no text
     * (a scanned image) or when the document cannot be loaded.
     */
    suspend fun pageText(pageIndex: Int): String = withContext(Dispatchers.IO) {
        outlineLock.withLock {
            val doc = loadDocument() ?: return@withLock ""
            val stripper = PDFTextStripper().apply {
                // PDFTextStripper pages are 1-based and inclusive, so pageIndex 0 selects page 1
                // only.
                startPage = pageIndex + 1
                endPage = pageIndex + 1
            }
            runCatching { stripper.getText(doc) }.getOrDefault("").trim()
        }
    }

    // -- Open pipeline entry --

    /** Result of copying the stream to cache: a usable file, or a classified failure. */
    private sealed interface CopyResult {
        data class Copied(val file: File) : CopyResult
        data class Unavailable(val reason: FailureReason) : CopyResult
    }

    /**
     * The open pipeline: the platform renderer on the source first; for a content Uri, a cached copy
     * next; then PDFBox, which unlocks or repairs the document and writes a readable copy for the
     * platform renderer, falling back to rendering through PDFBox itself.
     */
    private suspend fun openPipeline(password: String?): PdfState {
        val firstFailure = tryPlatform(password) { openSourceDescriptor() }
        if (firstFailure == null) {
            // For a content Uri this stores null, and loadDocument() then streams the Uri.
            openedFile = file
            documentPassword = password
            return PdfState.Ready
        }
        // No renderer can help when the source itself cannot be read, so the pipeline ends here.
        if (firstFailure is SourceUnavailable) return PdfState.Failed(firstFailure.reason)
        currentCoroutineContext().ensureActive()
        // A SecurityException from the platform attempt, or any supplied password, routes straight
        // to PDFBox to unlock.
        val needsUnlock = firstFailure is SecurityException || password != null
        val workingFile = file ?: when (val copied = copySourceToCache()) {
            is CopyResult.Copied -> copied.file
            is CopyResult.Unavailable -> return PdfState.Failed(copied.reason)
        }
        // Only an unprotected content-Uri source gets one more platform attempt, on the cached
        // copy, before PDFBox.
        if (file == null && !needsUnlock) {
            val copyFailure = tryPlatform(password) {
                ParcelFileDescriptor.open(workingFile, ParcelFileDescriptor.MODE_READ_ONLY)
            }
            if (copyFailure == null) {
                openedFile = workingFile
                documentPassword = password
                return PdfState.Ready
            }
        }
        currentCoroutineContext().ensureActive()
        setState(PdfState.Opening(if (needsUnlock) LoadPhase.UNLOCKING else LoadPhase.REPAIRING))
        ensurePdfBox()
        val loaded = try {
            PDDocument.load(workingFile, password ?: "", pdfBoxMemoryUsage())
        } catch (throwable: InvalidPasswordException) {
            // The flag is true when a supplied password was rejected, and false when one is needed
            // but none was given.
            return PdfState.PasswordRequired(password != null)
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Throwable) {
            // Any other load failure is reported as damaged.
            return PdfState.Failed(FailureReason.DAMAGED)
        }
        if (loaded.numberOfPages <= 0) {
            runCatching { loaded.close() }
            return PdfState.Failed(FailureReason.EMPTY)
        }
        if (loaded.isEncrypted) encryptedDocument = true
        try {
            currentCoroutineContext().ensureActive()
        } catch (throwable: CancellationException) {
            runCatching { loaded.close() }
            throw throwable
        }
        // A decrypted / rewritten copy the platform renderer can usually read.
        val readable = File(cacheDir, "readable.pdf")
        val saved = runCatching {
            cacheDir.mkdirs()
            // With security removed, the saved copy opens with no password, which is why
            // documentPassword becomes null below.
            if (loaded.isEncrypted) loaded.setAllSecurityToBeRemoved(true)
            loaded.save(readable)
        }.isSuccess && readable.length() > 0L
        if (saved) {
            // Later PDFBox reads reload from readable.pdf through openedFile, so this instance is
            // no longer needed.
            runCatching { loaded.close() }
            openedFile = readable
            documentPassword = null
            currentCoroutineContext().ensureActive()
            val readableFailure = tryPlatform(null) {
                ParcelFileDescriptor.open(readable, ParcelFileDescriptor.MODE_READ_ONLY)
            }
            if (readableFailure == null) return PdfState.Ready
            // No password is passed because the rewritten copy carries no security.
            val reloaded = runCatching { PDDocument.load(readable, pdfBoxMemoryUsage()) }.getOrNull()
                ?: return PdfState.Failed(FailureReason.DAMAGED)
            documentLock.withLock { installRenderer(PdfPageProvider(reloaded)) }
            return PdfState.Ready
        }
        // If saving failed, the in-memory document is handed to the PDFBox renderer, which then
        // owns it; it is not closed here.
        documentLock.withLock { installRenderer(PdfPageProvider(loaded)) }
        openedFile = workingFile
        documentPassword = password
        return PdfState.Ready
    }

    /**
     * Open (or re-open with [password]) the document into a page-ready viewer or a classified failure.
     * Drives the [state] machine: [PdfState.Opening] while working and the pipeline's result at the end.
     * Does nothing once closed.
     */
    suspend fun open(password: String? = null) = withContext(Dispatchers.IO) {
        if (closed) return@withContext
        // Renders return null until the pipeline installs a new renderer.
        documentLock.withLock { closeRendererAndCache() }
        setState(PdfState.Opening(if (password != null) LoadPhase.UNLOCKING else LoadPhase.OPENING))
        val result: PdfState = try {
            openPipeline(password)
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Throwable) {
            PdfState.Failed(FailureReason.DAMAGED)
        }
        // close() may have run while the pipeline worked, so a renderer installed afterwards is
        // closed here to avoid leaving it open.
        if (closed) {
            documentLock.withLock { closeRendererAndCache() }
            return@withContext
        }
        // A successful open with a password marks the document encrypted even when readable.pdf no
        // longer is.
        if (result is PdfState.Ready && password != null) encryptedDocument = true
        setState(result)
    }

    // -- Render --

    /**
     * Render a single page at the given width-px on [Dispatchers.IO], cached per page, width and
     * rotation. Width is clamped; very tall pages are scaled down to at most 4096 px high.
     */
    suspend fun render(
        pageIndex: Int,
        widthPx: Int,
    ): Bitmap? {
        // Rotation is read once so the cache key and the matrix agree even if rotate() runs
        // meanwhile.
        val rotation = rotationTurns
        val w = clampWidth(widthPx)
        val key = cacheKey(pageIndex, w, rotation)
        // This lock-free hit is rechecked under the lock, because another caller may have rendered
        // the same key while this one waited.
        cache.get(key)?.let { return it }
        return documentLock.withLock {
            cache.get(key) ?: withContext(Dispatchers.IO) {
                val r = renderer ?: return@withContext null
                var target: Bitmap? = null
                val rendered = runCatching {
                    r.renderPage(pageIndex, false) { pageWidth, pageHeight ->
                        recordPageSize(pageIndex, pageWidth, pageHeight)
                        val sideways = rotation % 2 == 1
                        var bitmapWidth = w
                        // For example, a 612×792 page at width 1080 gives a height of 1398; with a
                        // quarter turn it gives 835.
                        var bitmapHeight = ((if (sideways) pageWidth else pageHeight) * bitmapWidth.toFloat() /
                            (if (sideways) pageHeight else pageWidth)).roundToInt().coerceAtLeast(1)
                        // For example, a 1:5 strip at width 2048 would be 10240 high, so it
                        // becomes 819×4096.
                        if (bitmapHeight > 4096) {
                            bitmapWidth = (bitmapWidth.toFloat() * (4096f / bitmapHeight)).roundToInt().coerceAtLeast(1)
                            bitmapHeight = 4096
                        }
                        val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
                        bitmap.eraseColor(Color.WHITE)
                        // The bitmap is captured outside the lambda so it can be returned after
                        // renderPage reports success.
                        target = bitmap
                        RenderSurface(
                            bitmap,
                            pageMatrix(pageWidth, pageHeight, bitmapWidth.toFloat(), bitmapHeight.toFloat(), rotation),
                        )
                    }
                }.getOrDefault(false)
                val bitmap = target
                if (rendered && bitmap != null) {
                    // The bitmap is stored under the requested-width key even when the height cap
                    // shrank it.
                    cache.put(key, bitmap)
                    bitmap
                } else {
                    null
                }
            }
        }
    }

    /** Renders a page at a small default width. */
    suspend fun renderThumbnail(pageIndex: Int, widthPx: Int = 220): Bitmap? =
        render(pageIndex, widthPx)

    /**
     * Render only a visible region of an already-zoomed page. Rect coordinates are normalized to the
     * full zoomed page; the region bitmap is capped at about 4.8 megapixels. Not cached.
     */
    suspend fun renderRegion(
        pageIndex: Int,
        zoomedWidthPx: Int,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
    ): Bitmap? = documentLock.withLock {
        withContext(Dispatchers.IO) {
            val r = renderer ?: return@withContext null
            val rotation = rotationTurns
            var target: Bitmap? = null
            val rendered = runCatching {
                r.renderPage(pageIndex, false) { pageWidth, pageHeight ->
                    val sideways = rotation % 2 == 1
                    var fullWidth = zoomedWidthPx.toFloat()
                    var fullHeight = (if (sideways) pageWidth else pageHeight) * fullWidth /
                        (if (sideways) pageHeight else pageWidth)
                    var regionWidth = (right - left) * fullWidth
                    var regionHeight = (bottom - top) * fullHeight
                    // A region under one pixel in either direction produces no bitmap.
                    if (regionWidth < 1f || regionHeight < 1f) return@renderPage null
                    val area = regionWidth * regionHeight
                    // For example, a 3000×2000 region (6e6 pixels) scales by about 0.894 to
                    // 2683×1789.
                    if (area > 4.8e6f) {
                        val scale = sqrt(4.8e6f / area)
                        fullWidth *= scale
                        fullHeight *= scale
                        regionWidth *= scale
                        regionHeight *= scale
                    }
                    val bitmap = Bitmap.createBitmap(
                        regionWidth.roundToInt().coerceAtLeast(1),
                        regionHeight.roundToInt().coerceAtLeast(1),
                        Bitmap.Config.ARGB_8888,
                    )
                    bitmap.eraseColor(Color.WHITE)
                    target = bitmap
                    val matrix = pageMatrix(pageWidth, pageHeight, fullWidth, fullHeight, rotation)
                    // The page is laid out at the scaled full size and then shifted, so the
                    // region's top-left corner lands at the bitmap origin.
                    matrix.postTranslate(-left * fullWidth, -top * fullHeight)
                    RenderSurface(bitmap, matrix)
                }
            }.getOrDefault(false)
            if (rendered) target else null
        }
    }

    // -- Search --

    fun search(query: String): Flow<SearchResult> = PdfSearchFlow(query, this).search()

    // Members the search and close coroutines use: the PDFBox lock and document, the renderer lock.
    fun getDocumentLock(): Mutex = outlineLock
    /** The PDFBox document, loading it once; call with [getDocumentLock] held. */
    fun loadDocumentOf(): PDDocument? = loadDocument()
    fun getRendererLock(): Mutex = documentLock
    fun closeRenderer() = closeRendererAndCache()
    fun getDocument(): PDDocument? = document
    fun setDocument(value: PDDocument?) {
        document = value
    }

    /** Thrown from text extraction when the search that runs it was cancelled. */
    class RenderCancelledException : RuntimeException()

    // -- Save/export --

    /**
     * Render every page (with [annotations] overdrawn) into [stream] as a PDF. Returns `true` on a
     * clean write, `false` when a page cannot be rendered or writing fails.
     */
    suspend fun exportAnnotated(
        annotations: Map<Int, List<PdfAnnotation>>,
        stream: OutputStream,
    ): Boolean = withContext(Dispatchers.IO) {
        val doc = PdfDocument()
        try {
            val count = pageCount
            for (i in 0 until count) {
                currentCoroutineContext().ensureActive()
                val pageBitmap = documentLock.withLock {
                    val r = renderer
                    if (r == null) {
                        null
                    } else {
                        var target: Bitmap? = null
                        val rendered = runCatching {
                            // Export renders at one pixel per page unit, independent of the
                            // on-screen width and rotation.
                            r.renderPage(i, true) { pageWidth, pageHeight ->
                                val bitmapWidth = pageWidth.roundToInt().coerceAtLeast(1)
                                val bitmapHeight = pageHeight.roundToInt().coerceAtLeast(1)
                                val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
                                bitmap.eraseColor(Color.WHITE)
                                target = bitmap
                                val matrix = Matrix()
                                // This scale absorbs the rounding of the bitmap size, so the whole
                                // page still fills the bitmap.
                                matrix.setScale(bitmapWidth / pageWidth, bitmapHeight / pageHeight)
                                RenderSurface(bitmap, matrix)
                            }
                        }.getOrDefault(false)
                        if (rendered) target else null
                    }
                } ?: return@withContext false
                val width = pageBitmap.width
                val height = pageBitmap.height
                // Overdraw the per-page annotations on the bitmap before adding it to the PDF.
                val canvas = Canvas(pageBitmap)
                val paint = Paint().apply {
                    style = Paint.Style.STROKE
                    strokeJoin = Paint.Join.ROUND
                    isAntiAlias = true
                }
                annotations[i]?.forEach { ann ->
                    val isHighlighter = ann.type == AnnotationType.HIGHLIGHTER
                    // Setting the color also sets the alpha, so the alpha must be assigned after
                    // it; 82 of 255 is about 32%.
                    paint.color = ann.color.toInt()
                    paint.alpha = if (isHighlighter) 82 else 255
                    // Strokes are proportional to the page width. On a 612-wide page the
                    // highlighter is about 21.4 and the pen about 3.7.
                    paint.strokeWidth = if (isHighlighter) 0.035f else 0.006f
                    paint.strokeWidth *= width
                    paint.strokeCap = if (isHighlighter) Paint.Cap.SQUARE else Paint.Cap.ROUND
                    val path = Path()
                    ann.points.forEachIndexed { p, point ->
                        val x = point.x * width
                        val y = point.y * height
                        if (p == 0) path.moveTo(x, y) else path.lineTo(x, y)
                    }
                    canvas.drawPath(path, paint)
                }
                // The exported page has the same size as the bitmap, so the bitmap is drawn
                // unscaled at the origin.
                val page = doc.startPage(PdfDocument.PageInfo.Builder(width, height, i).create())
                page.canvas.drawBitmap(pageBitmap, 0f, 0f, null)
                doc.finishPage(page)
                // Export bitmaps are never put in the cache, so recycling here frees them without
                // affecting rendering.
                pageBitmap.recycle()
            }
            doc.writeTo(stream)
            true
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (_: Throwable) {
            false
        } finally {
            // The PdfDocument is closed on every path, including failure and cancellation.
            doc.close()
        }
    }

    /** The source cannot be read at all; no renderer will help. */
    class SourceUnavailable(val reason: FailureReason) : Exception()

    class OpenAborted : RuntimeException()

    // -- Companion --

    companion object {
        private const val CONTENT_SCHEME = "content://"
        private const val SOURCE_FILE_NAME = "source.pdf"

        /** Largest page width in render pixels. */
        private const val MAX_PAGE_WIDTH_PX = 2048

        /** Cache budget = 1/4 of max heap in KB, clamped to [8 MiB, 48 MiB]. */
        fun cacheSizeKb(): Int =
            ((Runtime.getRuntime().maxMemory() / 4) / 1024).toInt().coerceIn(8 * 1024, 48 * 1024)

        /**
         * Best-effort sweep of cache/pdf-open/ entries whose modification time is older than
         * [olderThanMillis].
         */
        fun deleteStaleFiles(context: Context, olderThanMillis: Long) {
            runCatching {
                val root = File(context.cacheDir, "pdf-open")
                // The sweep judges each per-document directory by its own modification time only.
                root.listFiles()?.forEach { dir ->
                    if (dir.lastModified() < olderThanMillis) dir.deleteRecursively()
                }
            }
        }
    }

    /** Per-document cache directory. */
    private val cacheDir = File(this.context.cacheDir, "pdf-open/" + System.nanoTime())
}
