package unnamed

import android.content.Context
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.compose.runtime.mutableStateOf
import org.robolectric.annotation.GraphicsMode
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PdfToolsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** A PDF of [widths].size pages, each page [width] points wide so pages can be told apart. */
    private fun pdf(name: String, vararg widths: Float): Uri {
        val file = File(context.cacheDir, name)
        PDDocument().use { doc ->
            widths.forEach { doc.addPage(PDPage(PDRectangle(it, 500f))) }
            doc.save(file)
        }
        return Uri.fromFile(file)
    }

    private fun out(name: String) = Uri.fromFile(File(context.cacheDir, name))

    private fun widths(uri: Uri): List<Float> =
        PDDocument.load(File(uri.path!!)).use { doc -> doc.pages.map { it.mediaBox.width } }

    @Test
    fun mergeJoinsTwoPdfsInOrder() = runBlocking {
        val a = pdf("a.pdf", 100f, 200f)
        val b = pdf("b.pdf", 300f, 400f, 500f)
        val merged = out("merged.pdf")
        val result = PdfTools.mergePdfs(context, listOf(a, b), merged)
        assertEquals(5, result.getOrThrow())
        assertEquals(listOf(100f, 200f, 300f, 400f, 500f), widths(merged))
    }

    @Test
    fun pageSelectionIsOneBasedWithRangesAndSkipsOutOfRange() {
        assertEquals(listOf(0, 1, 2, 4), parsePageSelection("1-3, 5, 9", 6))
        assertEquals(listOf(2, 0, 1, 3), parsePageSelection("3, 1, 2, 4", 4))
        assertEquals(listOf(3, 2, 1), parsePageSelection("4-2", 4))
        assertEquals(listOf(0, 1, 2), parsePageSelection("1 - 3", 4))
        assertEquals(emptyList<Int>(), parsePageSelection("x, 0", 4))
    }

    @Test
    fun removeExtractAndReorderUseTheTypedPages() = runBlocking {
        val src = pdf("src.pdf", 100f, 200f, 300f, 400f)
        val removed = out("removed.pdf")
        assertEquals(2, PdfTools.savePageSet(context, src, removed, parsePageSelection("1, 3", 4).toSet()).getOrThrow())
        assertEquals(listOf(200f, 400f), widths(removed))

        val extracted = out("extracted.pdf")
        PdfTools.savePageList(context, src, extracted, parsePageSelection("2-3", 4)).getOrThrow()
        assertEquals(listOf(200f, 300f), widths(extracted))

        val reordered = out("reordered.pdf")
        PdfTools.reorderPages(context, src, reordered, parsePageSelection("4, 3, 2, 1", 4)).getOrThrow()
        assertEquals(listOf(400f, 300f, 200f, 100f), widths(reordered))
    }

    @Test
    fun removingEveryPageFailsAndWritesNothing() = runBlocking {
        val src = pdf("two.pdf", 100f, 200f)
        val target = File(context.cacheDir, "none.pdf")
        val result = PdfTools.savePageSet(context, src, Uri.fromFile(target), setOf(0, 1))
        assertTrue(result.isFailure)
        assertTrue(!target.exists() || target.length() == 0L)
    }

    @Test
    fun lockedPdfOpensOnlyWithItsPasswordAndUnlocks() = runBlocking {
        val src = pdf("plain.pdf", 100f, 200f)
        val locked = out("locked.pdf")
        PdfTools.lockPdf(context, src, locked, "s3cret").getOrThrow()
        assertTrue(runCatching { PDDocument.load(File(locked.path!!)).close() }.isFailure)
        assertTrue(PdfTools.unlockPdf(context, locked, out("bad.pdf"), "wrong").isFailure)

        val unlocked = out("unlocked.pdf")
        PdfTools.unlockPdf(context, locked, unlocked, "s3cret").getOrThrow()
        assertEquals(listOf(100f, 200f), widths(unlocked))
    }

    @Test
    fun rotateTurnsEveryPage() = runBlocking {
        assertEquals(2, PdfTools.rotatePages(context, pdf("r.pdf", 100f, 200f), out("rot.pdf"), 90).getOrThrow())
        PDDocument.load(File(context.cacheDir, "rot.pdf")).use { doc ->
            assertEquals(listOf(90, 90), doc.pages.map { it.rotation })
        }
    }

    @Test
    fun compressionReportNeverReportsNegativeSavings() {
        val grew = PdfCompressionReport(1000, 1200, 2, 0, 2)
        assertEquals(0L, grew.getSavedBytes())
        assertEquals(0, grew.getReductionPercent())
        assertTrue(!grew.isReduced)
        val shrank = PdfCompressionReport(1000, 333, 3, 3, 0)
        assertEquals(66, shrank.getReductionPercent())
        assertTrue(shrank.isReduced)
    }

    /** Job: images to PDF (the tool's save step): one page per image, sized to its pixels; unreadable files are skipped. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun imagesToPdfMakesOnePagePerReadableImage() = runBlocking(Dispatchers.IO) {
        fun png(name: String, w: Int, h: Int): Uri {
            val file = File(context.cacheDir, name)
            ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", file)
            return Uri.fromFile(file)
        }
        val broken = File(context.cacheDir, "broken.png").apply { writeText("not an image") }
        val images = mutableStateOf(listOf(png("one.png", 120, 80), Uri.fromFile(broken), png("two.png", 60, 90)))
        val dst = out("images.pdf")
        var message = ""
        imagesToPdfSave(context, dst, { message = it }, mutableStateOf(false), images, mutableStateOf(null))
        assertEquals("Built a 2-page PDF", message)
        assertEquals(listOf(120f, 60f), widths(dst))
        // No image at all is refused.
        images.value = emptyList()
        imagesToPdfSave(context, out("none.pdf"), { message = it }, mutableStateOf(false), images, mutableStateOf(null))
        assertEquals("Pick at least one image.", message)
    }

    /** Job: the compressor writes a PDF with the same pages and reports both sizes. */
    @Test
    fun compressorKeepsThePagesAndReportsTheSizes() = runBlocking(Dispatchers.IO) {
        val src = pdf("big.pdf", 100f, 200f, 300f)
        val dst = out("small.pdf")
        val report = PdfCompressor.compress(context, src, dst, CompressionQuality.SMALL) { _, _ -> }.getOrThrow()
        assertEquals(File(src.path!!).length(), report.originalBytes)
        assertEquals(File(dst.path!!).length(), report.resultBytes)
        assertEquals(0, report.imagesFound)
        assertEquals(3, PdfTools.countPages(context, dst))
    }

    /** Job: watermark writes its text on every page. */
    @Test
    fun watermarkWritesTheTextOnEveryPage() = runBlocking(Dispatchers.IO) {
        initPdfBox(context)
        val src = pdf("wm.pdf", 300f, 400f)
        val dst = out("wm-out.pdf")
        assertEquals(2, PdfTools.watermark(context, src, dst, "DRAFT").getOrThrow())
        val text = PDDocument.load(File(dst.path!!)).use { PDFTextStripper().getText(it) }
        assertEquals(2, Regex("DRAFT").findAll(text).count())
    }

    /** Job: PDF to EPUB writes a book the app's EPUB reader opens, ten pages to a chapter without bookmarks. */
    @Test
    fun pdfToEpubMakesABookTheReaderOpens() = runBlocking(Dispatchers.IO) {
        initPdfBox(context)
        val src = pdf("novel.pdf", *FloatArray(12) { 300f })
        val dst = out("novel.epub")
        val outcome = PdfToEpubConverter.convertPdf(context, src, dst, "Novel", "Ann") { _, _ -> }.getOrThrow()
        assertEquals(12, outcome.pages)
        assertEquals(2, outcome.chapters)
        assertTrue(!outcome.fromBookmarks)
        ZipFile(dst.path!!).use { assertEquals("mimetype", it.entries().nextElement().name) }
        val book = EpubOpenedLoader(dst.path!!).getOrThrow()
        assertEquals("Novel", book.metadata.title)
        assertEquals(2, book.chapters.size)
    }
}
