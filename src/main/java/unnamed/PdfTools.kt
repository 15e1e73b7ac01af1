/*
 * Performs PDF edits on Android content URIs with the PdfBox-Android library: counting, rotating,
 * watermarking, encrypting and decrypting, merging, removing, extracting, reordering and splitting
 * pages, and converting between images and PDF. Most operations follow one path: read the input
 * URI fully into memory through loadDocument, change the PDDocument, write it through
 * saveDocument, and close it with use. The suspend operations switch to Dispatchers.IO and wrap
 * their work in runCatching, so I/O and parsing errors come back as a failed Result instead of
 * being thrown. Split and image export create their outputs inside a storage-framework tree
 * through createDocument and report progress as they go. A last group of suspend functions maps
 * screen-facing names onto package-level functions.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.DocumentsContract
import com.tom_roush.pdfbox.multipdf.PDFMergerUtility
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import com.tom_roush.pdfbox.rendering.PDFRenderer
import com.tom_roush.pdfbox.util.Matrix
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds no state; each operation opens its own documents and closes them before returning, except
 * loadDocument and openDocument, whose result the caller must close.
 */
object PdfTools {

    // ---------- Basics ----------
    suspend fun pageCount(context: Context, input: Uri): Int =
        withContext(Dispatchers.IO) { countPages(context, input) }

    /**
     * Loads the whole document only to read its page count; a null stream or a file that fails to
     * load yields 0 instead of an error, so callers cannot tell an empty PDF from a failed one.
     */
    fun countPages(context: Context, uri: Uri): Int =
        runCatching {
            context.contentResolver.openInputStream(uri)?.use { PDDocument.load(it).use { d -> d.numberOfPages } } ?: 0
        }.getOrDefault(0)

    /**
     * Reads the stream fully into a byte array before parsing, so the input stream is already
     * closed when PDFBox works on the data.
     */
    fun loadDocument(context: Context, input: Uri): PDDocument {
        val bytes = context.contentResolver.openInputStream(input)?.use { it.readBytes() }
            ?: error("Can't open the PDF.")
        return PDDocument.load(bytes)
    }

    /**
     * Fails only when the resolver returns no stream; use yields Unit after a save, so a
     * successful save never reaches the elvis branch, while exceptions from save propagate.
     */
    fun saveDocument(context: Context, doc: PDDocument, output: Uri) {
        context.contentResolver.openOutputStream(output)?.use { doc.save(it) }
            ?: error("Can't write the output PDF.")
    }

    // ---------- Rotate ----------
    /** pages == null => rotate all pages; else only those. */
    suspend fun rotate(context: Context, input: Uri, output: Uri, degrees: Int, pages: Set<Int>? = null): Result<Int> =
        withContext(Dispatchers.IO) {
            // Indices in pages are zero-based; an index that matches no page is ignored, and the
            // returned count is the number of pages actually turned.
            runCatching {
                loadDocument(context, input).use { doc ->
                    var count = 0
                    doc.pages.forEachIndexed { index, page ->
                        if (pages == null || index in pages) {
                            // Adds to the page's existing rotation and wraps at 360, e.g. a page
                            // at 270 turned by 180 becomes 450 % 360 = 90.
                            page.rotation = (page.rotation + degrees) % 360
                            count++
                        }
                    }
                    saveDocument(context, doc, output)
                    count
                }
            }
        }

    // ---------- Watermark ----------
    /** Draws the watermark text on every page. */
    suspend fun watermark(context: Context, input: Uri, output: Uri, text: String, fontSize: Float = 48f): Result<Int> =
        withContext(Dispatchers.IO) {
            runCatching {
                loadDocument(context, input).use { doc ->
                    val font = PDType1Font.HELVETICA_BOLD
                    // Type 1 string widths are in thousandths of the font size, so a width of 2000
                    // units at 48 points gives 2000 / 1000 × 48 = 96 points.
                    val textWidth = font.getStringWidth(text) / 1000f * fontSize
                    for (page in doc.pages) {
                        val box = page.mediaBox
                        // Appends after the page's existing content with compression on; the final
                        // true resets the graphics state so transforms left by the page's own
                        // content do not move or scale the text.
                        PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true).use { cs ->
                            cs.beginText()
                            cs.setFont(font, fontSize)
                            // Centres the text horizontally with its baseline at half the page
                            // height; on a 612-point-wide page the 96-point text starts at x =
                            // (612 − 96) / 2 = 258.
                            cs.newLineAtOffset((box.width - textWidth) / 2f, box.height / 2f)
                            cs.showText(text)
                            cs.endText()
                        }
                    }
                    saveDocument(context, doc, output)
                    doc.numberOfPages
                }
            }
        }

    // ---------- Lock / Unlock ----------
    suspend fun lock(context: Context, input: Uri, output: Uri, password: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                loadDocument(context, input).use { doc ->
                    val policy = StandardProtectionPolicy(password, password, AccessPermission())
                    // A 256-bit key makes PDFBox use AES-256; protect only records the policy, and
                    // the encryption is applied when saveDocument writes the file.
                    policy.encryptionKeyLength = 256
                    doc.protect(policy)
                    saveDocument(context, doc, output)
                }
            }
        }

    /** Also works when the PDF has no user password. */
    suspend fun unlock(context: Context, input: Uri, output: Uri, password: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                // Reads the bytes here instead of through loadDocument because the password must
                // go to PDDocument.load; a wrong password makes load throw, which becomes a failed
                // Result.
                val bytes = context.contentResolver.openInputStream(input)?.use { it.readBytes() }
                    ?: error("Can't open the PDF.")
                PDDocument.load(bytes, password).use { doc ->
                    doc.isAllSecurityToBeRemoved = true
                    saveDocument(context, doc, output)
                }
            }
        }

    // ---------- Helper: create a file in SAF tree ----------
    fun createDocument(context: Context, treeUri: Uri, displayName: String, mime: String): Uri? {
        // Resolves the document URI of the tree's root folder, so new files are always created at
        // the top level of the picked folder.
        val docUri = DocumentsContract.buildDocumentUriUsingTree(
            treeUri,
            DocumentsContract.getTreeDocumentId(treeUri)
        )
        // Any exception from the provider becomes null; createDocument can also return null
        // itself, and callers treat both cases alike.
        return runCatching {
            DocumentsContract.createDocument(context.contentResolver, docUri, mime, displayName)
        }.getOrNull()
    }

    // ---------- Convert: Images -> PDF ----------
    suspend fun imagesToPdf(context: Context, images: List<Uri>, output: Uri, onProgress: (current: Int, total: Int) -> Unit): Result<Int> =
        withContext(Dispatchers.IO) {
            runCatching {
                PDDocument().use { doc ->
                    images.forEachIndexed { index, uri ->
                        val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                        // A stream that cannot be opened or decoded gives null and that image gets
                        // no page, though progress still counts it, so the returned page count can
                        // be lower than images.size.
                        if (bitmap != null) {
                            // Page size in points equals bitmap size in pixels, e.g. a 1200 × 800
                            // image gives a 1200 × 800 point page that the image, drawn at natural
                            // size from the lower-left corner, fills exactly.
                            val page = PDPage(PDRectangle(bitmap.width.toFloat(), bitmap.height.toFloat()))
                            doc.addPage(page)
                            val image = LosslessFactory.createFromImage(doc, bitmap)
                            PDPageContentStream(doc, page).use { it.drawImage(image, 0f, 0f) }
                            // Recycled only after the image object has been built from it and
                            // drawn.
                            bitmap.recycle()
                        }
                        onProgress(index + 1, images.size)
                    }
                    saveDocument(context, doc, output)
                    doc.numberOfPages
                }
            }
        }

    // ---------- Merge ----------
    suspend fun merge(context: Context, inputs: List<Uri>, output: Uri): Result<Int> =
        withContext(Dispatchers.IO) {
            runCatching {
                PDDocument().use { merged ->
                    val merger = PDFMergerUtility()
                    // Sources stay open until after saving, because pages appended by the merger
                    // can still refer to objects read from their source documents.
                    val sources = mutableListOf<PDDocument>()
                    try {
                        for (uri in inputs) {
                            val source = loadDocument(context, uri)
                            sources.add(source)
                            merger.appendDocument(merged, source)
                        }
                        saveDocument(context, merged, output)
                    } finally {
                        // Runs even when a later load or the save throws, so every source loaded
                        // so far is closed before the failure becomes the Result.
                        sources.forEach { it.close() }
                    }
                    merged.numberOfPages
                }
            }
        }

    // ---------- Remove pages ----------
    suspend fun removePages(context: Context, input: Uri, output: Uri, remove: Set<Int>): Result<Int> =
        withContext(Dispatchers.IO) {
            runCatching {
                loadDocument(context, input).use { doc ->
                    for (index in doc.numberOfPages - 1 downTo 0) {
                        if (index in remove) doc.removePage(index)
                    }
                    saveDocument(context, doc, output)
                    doc.numberOfPages
                }
            }
        }

    // ---------- Extract / reorder ----------
    suspend fun extractPages(context: Context, input: Uri, output: Uri, pages: List<Int>): Result<Int> =
        withContext(Dispatchers.IO) {
            runCatching {
                // The source stays open until the nested result is saved, since imported pages
                // come from it; indices are zero-based, a repeated index imports that page again,
                // and an index outside the document makes getPage throw and fails the whole call.
                loadDocument(context, input).use { source ->
                    PDDocument().use { result ->
                        pages.forEach { result.importPage(source.getPage(it)) }
                        saveDocument(context, result, output)
                        result.numberOfPages
                    }
                }
            }
        }

    /**
     * Builds a new document from the zero-based indices in the given order, so pages left out are
     * dropped and repeated indices are copied again; the result need not have the source's page
     * count.
     */
    suspend fun reorder(context: Context, input: Uri, output: Uri, order: List<Int>): Result<Int> =
        withContext(Dispatchers.IO) {
            runCatching {
                loadDocument(context, input).use { source ->
                    PDDocument().use { result ->
                        order.forEach { result.importPage(source.getPage(it)) }
                        saveDocument(context, result, output)
                        result.numberOfPages
                    }
                }
            }
        }

    // ---------- Split ----------
    suspend fun split(context: Context, input: Uri, treeUri: Uri, everyN: Int, baseName: String, onProgress: (current: Int, total: Int) -> Unit): Result<Int> =
        withContext(Dispatchers.IO) {
            runCatching {
                loadDocument(context, input).use { source ->
                    val total = source.numberOfPages
                    var parts = 0
                    // Chunk starts step by everyN, e.g. 10 pages with everyN = 4 give starts 0, 4,
                    // 8 and ends 4, 8, 10, so three files; an everyN of zero or less makes step
                    // throw, returned as a failed Result, and an empty document yields zero parts.
                    for (start in 0 until total step everyN) {
                        val end = minOf(start + everyN, total)
                        PDDocument().use { part ->
                            for (i in start until end) part.importPage(source.getPage(i))
                            // Names run baseName_1.pdf, baseName_2.pdf and on; if a part's file
                            // cannot be created the split stops there, and parts already written
                            // stay.
                            val out = createDocument(context, treeUri, "${baseName}_${parts + 1}.pdf", "application/pdf")
                                ?: error("Can't write the output PDF.")
                            saveDocument(context, part, out)
                        }
                        // Progress reports pages covered so far, e.g. 4, 8 and 10 of 10 in the
                        // example above.
                        parts++
                        onProgress(end, total)
                    }
                    parts
                }
            }
        }

    // ---------- PDF -> Images ----------
    suspend fun pdfToImages(context: Context, input: Uri, treeUri: Uri, asPng: Boolean, scale: Float, baseName: String, onProgress: (Int, Int) -> Unit): Result<Int> =
        withContext(Dispatchers.IO) {
            runCatching {
                loadDocument(context, input).use { doc ->
                    val renderer = PDFRenderer(doc)
                    val total = doc.numberOfPages
                    val extension = if (asPng) "png" else "jpg"
                    val mime = if (asPng) "image/png" else "image/jpeg"
                    val format = if (asPng) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
                    for (i in 0 until total) {
                        // A scale of 1 renders at 72 dpi, so scale 2 turns a 612 × 792 point page
                        // into a 1224 × 1584 pixel bitmap.
                        val bitmap = renderer.renderImage(i, scale)
                        val out = createDocument(context, treeUri, "${baseName}_${i + 1}.$extension", mime)
                        if (out != null) {
                            // Quality 90 only affects JPEG output; Android ignores it for PNG. A
                            // page whose file cannot be created is rendered but not written.
                            context.contentResolver.openOutputStream(out)?.use { bitmap.compress(format, 90, it) }
                        }
                        bitmap.recycle()
                        onProgress(i + 1, total)
                    }
                    // Returns the number of pages rendered, which can exceed the files written.
                    total
                }
            }
        }
    // ---------- Names the tool screens call ----------
    suspend fun getPageCount(context: Context, input: Uri): Int = pageCount(context, input)

    /**
     * The caller owns the returned document and must close it.
     */
    fun openDocument(context: Context, input: Uri): PDDocument = loadDocument(context, input)

    /**
     * Hands the work to the package-level mergePdf, whose parameters come in a different order,
     * with inputs first.
     */
    suspend fun mergePdfs(context: Context, inputs: List<Uri>, output: Uri): Result<Int> =
        withContext(Dispatchers.IO) { mergePdf(inputs, context, output) }

    suspend fun savePageSet(context: Context, input: Uri, output: Uri, remove: Set<Int>): Result<Int> =
        withContext(Dispatchers.IO) { removePagesCoroutine(context, input, output, remove) }

    /**
     * Qualified with the package so it calls the package-level extractPages instead of this
     * object's member with the same parameter list.
     */
    suspend fun savePageList(context: Context, input: Uri, output: Uri, pages: List<Int>): Result<Int> =
        withContext(Dispatchers.IO) { unnamed.extractPages(context, input, output, pages) }

    suspend fun reorderPages(context: Context, input: Uri, output: Uri, order: List<Int>): Result<Int> =
        withContext(Dispatchers.IO) { reorderPagesCoroutine(context, input, output, order) }

    suspend fun rotatePages(context: Context, input: Uri, output: Uri, degrees: Int): Result<Int> =
        withContext(Dispatchers.IO) { rotatePagesCoroutine(context, input, null, degrees, output) }

    /**
     * Package qualification is needed here: unqualified, the call would resolve to this same
     * member and recurse; the font size is fixed at 48f.
     */
    suspend fun watermarkPdf(context: Context, input: Uri, output: Uri, text: String): Result<Int> =
        withContext(Dispatchers.IO) { unnamed.watermarkPdf(text, context, input, output, 48f) }

    /**
     * Qualified for the same reason as watermarkPdf, since this object also has a member named
     * lockPdf.
     */
    suspend fun lockPdf(context: Context, input: Uri, output: Uri, password: String): Result<Unit> =
        withContext(Dispatchers.IO) { unnamed.lockPdf(password, context, input, output) }

    /**
     * Again qualified to reach the package-level unlockPdf, which takes the password before the
     * output URI.
     */
    suspend fun unlockPdf(context: Context, input: Uri, output: Uri, password: String): Result<Unit> =
        withContext(Dispatchers.IO) { unnamed.unlockPdf(context, input, password, output) }

    suspend fun splitPdf(context: Context, input: Uri, treeUri: Uri, everyN: Int, baseName: String, onProgress: (Int, Int) -> Unit): Result<Int> =
        withContext(Dispatchers.IO) { splitPdfCoroutine(everyN, context, input, onProgress, baseName, treeUri) }

    suspend fun exportPagesToImages(context: Context, input: Uri, treeUri: Uri, asPng: Boolean, scale: Float, baseName: String, onProgress: (Int, Int) -> Unit): Result<Int> =
        withContext(Dispatchers.IO) { pdfToImagesCoroutine(context, input, scale, asPng, onProgress, baseName, treeUri) }

    /** Text matrix that turns the text by [angleRadians] about its start point (x, y). */
    fun textMatrix(angleRadians: Double, x: Float, y: Float): Matrix =
        Matrix.getRotateInstance(angleRadians, x, y)
}
