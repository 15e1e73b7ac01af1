/*
 * Converts a PDF to an EPUB 3 file. convertPdf loads the document and gets chapter page ranges
 * from top-level bookmarks, or else from fixed page groups. It pulls each range's text with one
 * reused PDFTextStripper and hands titles and texts to writeEpub. writeEpub writes the zip in
 * order: mimetype, container.xml, the package file, the navigation page, then one XHTML page per
 * chapter, with every inserted string passed through xml.
 */
package unnamed

import android.content.Context
import android.net.Uri
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

/**
 * PDF to EPUB 3: the PDF's text, one chapter per top-level bookmark, or per group of
 * [PAGES_PER_CHAPTER] pages when the PDF has no bookmarks.
 */
object PdfToEpubConverter {
    private const val PAGES_PER_CHAPTER = 10

    /** What a conversion made: pages read, chapters written, words, and where chapters came from. */
    data class Outcome(val pages: Int, val chapters: Int, val words: Int, val fromBookmarks: Boolean)

    /**
     * A 1-based, inclusive page range, the form that PDFTextStripper's startPage and endPage take.
     */
    private class Chapter(val title: String, val firstPage: Int, val lastPage: Int)

    suspend fun convertPdf(
        context: Context,
        input: Uri,
        output: Uri,
        title: String,
        author: String,
        onProgress: (page: Int, pages: Int) -> Unit,
    ): Result<Outcome> = withContext(Dispatchers.IO) {
        /**
         * Every exception below becomes a failed Result, including the no-pages case, an
         * unwritable output and the cancellation thrown by ensureActive.
         */
        runCatching {
            PdfTools.loadDocument(context, input).use { doc ->
                val pages = doc.numberOfPages
                if (pages == 0) throw IllegalArgumentException("This PDF has no pages.")
                val bookmarks = bookmarkChapters(doc)
                // Without bookmarks, 25 pages give starts 0, 10 and 20, so the chapters are 1–10,
                // 11–20 and 21–25.
                val chapters = bookmarks ?: (0 until pages step PAGES_PER_CHAPTER).map {
                    val last = minOf(it + PAGES_PER_CHAPTER, pages)
                    Chapter("Pages ${it + 1}\u2013$last", it + 1, last)
                }
                val stripper = PDFTextStripper()
                var words = 0
                val bodies = chapters.map { chapter ->
                    coroutineContext.ensureActive()
                    stripper.startPage = chapter.firstPage
                    stripper.endPage = chapter.lastPage
                    val text = stripper.getText(doc)
                    // Words are runs of non-whitespace. Progress uses the chapter's last page, so
                    // the final call reports pages of pages.
                    words += text.split(Regex("\\s+")).count { it.isNotBlank() }
                    onProgress(chapter.lastPage, pages)
                    text
                }
                val stream = context.contentResolver.openOutputStream(output) ?: error("Can't write the EPUB.")
                stream.use { writeEpub(ZipOutputStream(it), title, author, chapters, bodies) }
                Outcome(pages, chapters.size, words, bookmarks != null)
            }
        }
    }

    /** One chapter per top-level bookmark that points at a page, in page order; null without any. */
    private fun bookmarkChapters(doc: PDDocument): List<Chapter>? {
        // Only the first outline level is walked. Bookmarks with no resolvable page are dropped,
        // and a blank title becomes "Chapter". When two bookmarks share a page, the earlier one in
        // the outline is kept.
        val items = generateSequence(doc.documentCatalog.documentOutline?.firstChild) { it.nextSibling }
            .mapNotNull { item -> pageOf(doc, item)?.let { item.title.orEmpty().ifBlank { "Chapter" } to it } }
            .distinctBy { it.second }
            .sortedBy { it.second }
            .toList()
        if (items.isEmpty()) return null
        return items.mapIndexed { i, (name, page) ->
            // The first chapter also takes any pages before the first bookmark.
            val first = if (i == 0) 1 else page
            // Each chapter runs to the page before the next bookmark, and the last one runs to the
            // end. Bookmarks at pages 3 and 8 of a 12-page document give chapters 1–7 and 8–12.
            val last = if (i == items.lastIndex) doc.numberOfPages else items[i + 1].second - 1
            Chapter(name, first, maxOf(first, last))
        }
    }

    /**
     * Returns a 1-based page number. It returns null when resolving throws, when there is no
     * destination, or when the page is not found (indexOf gives -1, which becomes 0).
     */
    private fun pageOf(doc: PDDocument, item: PDOutlineItem): Int? =
        runCatching { item.findDestinationPage(doc)?.let { doc.pages.indexOf(it) + 1 } }.getOrNull()?.takeIf { it > 0 }

    private fun writeEpub(zip: ZipOutputStream, title: String, author: String, chapters: List<Chapter>, bodies: List<String>) {
        zip.use {
            // The mimetype entry comes first and uncompressed, as the EPUB container requires.
            val mime = "application/epub+zip".toByteArray()
            // ZipOutputStream requires a STORED entry's size, compressed size and CRC to be set
            // before its data is written.
            zip.putNextEntry(ZipEntry("mimetype").apply {
                method = ZipEntry.STORED; size = mime.size.toLong(); compressedSize = size
                crc = CRC32().apply { update(mime) }.value
            })
            zip.write(mime)
            fun put(name: String, text: String) {
                zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry()
            }
            put("META-INF/container.xml", """<?xml version="1.0" encoding="UTF-8"?>
<container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""")
            // The ids c1, c2 and so on name each chapter file, its manifest item and its spine
            // entry, so reading order follows chapter order.
            val ids = chapters.indices.map { "c${it + 1}" }
            put("OEBPS/content.opf", """<?xml version="1.0" encoding="UTF-8"?>
<package xmlns="http://www.idpf.org/2007/opf" version="3.0" unique-identifier="id"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:identifier id="id">urn:uuid:${UUID.randomUUID()}</dc:identifier><dc:title>${xml(title)}</dc:title><dc:creator>${xml(author)}</dc:creator><dc:language>en</dc:language></metadata>
<manifest><item id="nav" href="nav.xhtml" media-type="application/xhtml+xml" properties="nav"/>${ids.joinToString("") { """<item id="$it" href="$it.xhtml" media-type="application/xhtml+xml"/>""" }}</manifest>
<spine>${ids.joinToString("") { """<itemref idref="$it"/>""" }}</spine></package>""")
            put("OEBPS/nav.xhtml", page(title, """<nav epub:type="toc"><ol>${chapters.indices.joinToString("") { """<li><a href="${ids[it]}.xhtml">${xml(chapters[it].title)}</a></li>""" }}</ol></nav>"""))
            // Paragraphs are split on blank lines and the lines inside one are joined by spaces,
            // so "a\nb\n\nc" becomes <p>a b</p><p>c</p>.
            chapters.forEachIndexed { i, chapter ->
                val paragraphs = bodies[i].split(Regex("\\n\\s*\\n")).map { it.trim() }.filter { it.isNotEmpty() }
                put("OEBPS/${ids[i]}.xhtml", page(chapter.title, "<h1>${xml(chapter.title)}</h1>" +
                    paragraphs.joinToString("") { "<p>${xml(it.replace('\n', ' '))}</p>" }))
            }
        }
    }

    private fun page(title: String, body: String) = """<?xml version="1.0" encoding="UTF-8"?>
<html xmlns="http://www.w3.org/1999/xhtml" xmlns:epub="http://www.idpf.org/2007/ops"><head><title>${xml(title)}</title></head><body>$body</body></html>"""

    /**
     * & is replaced first so the entities added later are not escaped again. The filter then drops
     * control characters other than tab and newline, which XML 1.0 does not allow.
     */
    private fun xml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        .filter { it == '\t' || it == '\n' || it >= ' ' }
}
