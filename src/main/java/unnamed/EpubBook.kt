package unnamed

import android.util.Xml
import java.io.Closeable
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import org.xmlpull.v1.XmlPullParser

/**
 * An opened EPUB. The underlying [ZipFile] stays open so chapters and images
 * are read on demand; [close] it when done.
 */
class EpubBook private constructor(
    private val zip: ZipFile,
    private val rootDir: String,
    val metadata: EpubMetadata,
    val chapters: List<EpubChapter>,
    val toc: List<EpubTocEntry>
) : Closeable {

    /** The raw bytes of a manifest resource (e.g. a chapter document), or null. */
    fun readResource(href: String): ByteArray? {
        val target = resolvePath(href)
        val entry = zip.findEntry(target) ?: zip.findEntry(target.removePrefix("/"))
        ?: return null
        // An I/O failure while reading the entry also yields null rather than an exception.
        return runCatching { zip.getInputStream(entry).use { it.readBytes() } }.getOrNull()
    }

    /**
     * Resolve an href against the OPF root directory, returning a zip-entry-style
     * path (forward slashes, no leading slash).
     */
    private fun resolvePath(href: String): String {
        // The fragment is dropped and slashes trimmed, so "Text/ch1.xhtml#sec2" becomes
        // "Text/ch1.xhtml". An href that is only a fragment yields an empty path.
        val path = href.substringBefore('#').trim('/')
        if (path.isEmpty()) return path
        // Use the href as-is when it already names an entry.
        if (zip.findEntry(path) != null) return path
        val joined = if (rootDir.isEmpty()) path else "$rootDir/$path"
        return normalizePath(joined)
    }

    /**
     * getEntry can throw once the zip is closed. Wrapping it makes lookups on a closed book return
     * null instead of throwing.
     */
    private fun ZipFile.findEntry(name: String): ZipEntry? = runCatching { getEntry(name) }.getOrNull()

    /** The archive path of [href] resolved against the package directory. */
    fun pathFor(href: String): String = resolvePath(href)

    /**
     * Case-insensitive matches of [query] in the chapters' text (markup stripped), each with up
     * to 40 characters of context on either side; at most 200 hits.
     */
    fun search(query: String): List<EpubSearchHit> {
        val hits = ArrayList<EpubSearchHit>()
        if (query.isEmpty()) return hits
        chapters.forEachIndexed { index, chapter ->
            if (hits.size >= 200) return hits
            val html = readResource(chapter.href)?.toString(Charsets.UTF_8) ?: return@forEachIndexed
            val text = html.replace(Regex("(?s)<(script|style)[^>]*>.*?</\\1>"), " ")
                .replace(Regex("<[^>]+>"), " ")
                .replace(Regex("\\s+"), " ")
            var from = text.indexOf(query, 0, ignoreCase = true)
            while (from >= 0 && hits.size < 200) {
                val start = (from - 40).coerceAtLeast(0)
                val end = (from + query.length + 40).coerceAtMost(text.length)
                hits += EpubSearchHit(index, chapter.title, text.substring(start, end).trim())
                from = text.indexOf(query, from + query.length, ignoreCase = true)
            }
        }
        return hits
    }

    override fun close() {
        // Failures are swallowed, so calling close more than once is harmless.
        runCatching { zip.close() }
    }

    /** The reading/parsing machinery behind [EpubBook]. */
    companion object {
        private val IMAGE_EXTENSIONS = listOf(".jpg", ".jpeg", ".png", ".webp", ".gif", ".avif", ".jxl")

        /**
         * Open an EPUB and parse it fully. Never throws — the returned [Result]
         * carries either the open [EpubBook] or the failure. The zip is closed
         * if parsing fails part-way.
         */
        fun open(file: File): Result<EpubBook> = runCatching {
            val zip = ZipFile(file)
            try {
                val opfPath = findPackagePath(zip)
                    ?: error("This EPUB has no package document, so it can't be read.")
                // When the OPF sits at the archive root there is no '/', and the empty default
                // makes rootDir "". For "OEBPS/content.opf" it is "OEBPS".
                val rootDir = opfPath.substringBeforeLast('/', "")
                val parsed = parsePackage(zip, opfPath, rootDir)
                // The thrown exception is captured by runCatching and returned as a failed Result,
                // after the catch below closes the zip.
                require(parsed.chapters.isNotEmpty()) { "This EPUB lists no readable chapters." }

                val toc = loadToc(zip, rootDir, parsed)
                EpubBook(zip, rootDir, parsed.metadata, parsed.chapters, toc)
            } catch (t: Throwable) {
                runCatching { zip.close() }
                throw t
            }
        }

        /** The raw cover image bytes for a book, or null if none found. */
        fun readCoverBytes(file: File): ByteArray? = runCatching {
            ZipFile(file).use { zip ->
                val opfPath = findPackagePath(zip) ?: return@use null
                val rootDir = opfPath.substringBeforeLast('/', "")
                val parsed = parsePackage(zip, opfPath, rootDir)
                // Prefer the image explicitly declared as the book's cover, then
                // fall back to heuristic candidates (names containing "cover" first).
                val candidates = buildList {
                    parsed.metadata.coverHref?.let { add(it) }
                    addAll(parsed.coverCandidates)
                }
                // The sequence is lazy, so reading stops at the first candidate that exists and is
                // non-empty.
                candidates.asSequence()
                    .mapNotNull { readResourceBytes(zip, rootDir, it) }
                    .firstOrNull()
            }
        }.getOrNull()

        /**
         * Find the path to the package document from META-INF/container.xml,
         * falling back to scanning for any `.opf` entry. Returns null if neither is found.
         */
        private fun findPackagePath(zip: ZipFile): String? {
            val container = zip.getEntry("META-INF/container.xml") ?: return findOpfByScan(zip)
            // A malformed container.xml gives null here, and the scan fallback below takes over.
            val opfPath = runCatching {
                zip.getInputStream(container).use { input ->
                    val parser = Xml.newPullParser()
                    parser.setInput(input, null)
                    var event = parser.eventType
                    var found: String? = null
                    while (event != XmlPullParser.END_DOCUMENT) {
                        // The first rootfile carrying a full-path wins. Any further rootfiles are
                        // ignored.
                        if (event == XmlPullParser.START_TAG && parser.name == "rootfile") {
                            val fullPath = parser.getAttributeValue(null, "full-path")
                            if (fullPath != null) {
                                found = fullPath
                                break
                            }
                        }
                        event = parser.next()
                    }
                    found
                }
            }.getOrNull()
            return opfPath ?: findOpfByScan(zip)
        }

        /** Last-resort: locate the OPF by its file extension. */
        private fun findOpfByScan(zip: ZipFile): String? =
            zip.entries().asSequence().firstOrNull { it.name.endsWith(".opf", ignoreCase = true) }?.name

        /**
         * Read the package document and extract metadata, the ordered spine, and
         * the table of contents pointers in a single streaming pass.
         */
        private fun parsePackage(zip: ZipFile, opfPath: String, rootDir: String): ParsedPackage {
            val entry = zip.getEntry(opfPath) ?: error("The EPUB's package document is missing.")
            val manifest = HashMap<String, String>() // id -> href
            val mediaTypes = HashMap<String, String>() // id -> media-type
            val properties = HashMap<String, String>() // id -> properties attr
            val spine = ArrayList<String>() // idrefs in reading order
            var tocId: String? = null
            var coverId: String? = null

            var title = ""
            var creator: String? = null

            zip.getInputStream(entry).use { input ->
                val parser = Xml.newPullParser()
                parser.setInput(input, null)
                var event = parser.eventType
                // Text of the current element, reset at every start tag.
                var text = StringBuilder()
                while (event != XmlPullParser.END_DOCUMENT) {
                    when (event) {
                        XmlPullParser.START_TAG -> {
                            // Only text seen since the most recent start tag survives. For a title
                            // with inline child elements, only the text after the last child is
                            // kept.
                            text = StringBuilder()
                            when (parser.name) {
                                "item" -> {
                                    val id = parser.getAttributeValue(null, "id")
                                    val href = parser.getAttributeValue(null, "href")
                                    if (id != null && href != null) {
                                        manifest[id] = href
                                        mediaTypes[id] = parser.getAttributeValue(null, "media-type").orEmpty()
                                        properties[id] = parser.getAttributeValue(null, "properties").orEmpty()
                                    }
                                }
                                "itemref" -> parser.getAttributeValue(null, "idref")?.let { spine.add(it) }
                                "spine" -> tocId = parser.getAttributeValue(null, "toc")
                                "meta" -> if (parser.getAttributeValue(null, "name") == "cover") {
                                    coverId = parser.getAttributeValue(null, "content")
                                }
                            }
                        }
                        XmlPullParser.TEXT -> text.append(parser.text)
                        XmlPullParser.END_TAG -> when (parser.name) {
                            "title" -> if (title.isEmpty()) title = text.toString().trim()
                            "creator" -> if (creator == null) creator = text.toString().trim().ifBlank { null }
                        }
                    }
                    event = parser.next()
                }
            }

            // Resolve the cover: explicit meta cover, then cover-image property.
            val coverHref = coverId?.let { manifest[it] }
                ?: properties.firstNotNullOfOrNull { (id, props) ->
                    if (props.contains("cover-image")) manifest[id] else null
                }

            // EPUB 3 nav document (properties contains "nav") and EPUB 2 NCX.
            val navHref = properties.firstNotNullOfOrNull { (id, props) ->
                if (props.contains("nav")) manifest[id] else null
            }
            // The extension fallback also scans a HashMap, so with several .ncx items the pick is
            // unspecified.
            val ncxHref = tocId?.let { manifest[it] }
                ?: manifest.values.firstOrNull { it.endsWith(".ncx", ignoreCase = true) }

            val chapters = spine.mapNotNull { idref ->
                val href = manifest[idref] ?: return@mapNotNull null
                val mime = mediaTypes[idref].orEmpty()
                // Keep only real document payloads; skip stray non-XHTML entries.
                if (mime.isNotBlank() && !mime.contains("xhtml") && !mime.contains("html")) return@mapNotNull null
                // The chapter keeps the OPF-relative href, and its title is just the file name:
                // "Text/ch01.xhtml" gives "ch01.xhtml".
                EpubChapter(href = href, title = href.substringAfterLast('/'))
            }

            // Heuristic cover candidates: image manifest items, names containing "cover" first.
            val isImage = { h: String -> IMAGE_EXTENSIONS.any { h.endsWith(it, ignoreCase = true) } }
            val coverCandidates = manifest.entries
                .filter { (id, h) -> mediaTypes[id]?.startsWith("image/") == true || isImage(h) }
                .map { it.value }
                .sortedByDescending { it.contains("cover", ignoreCase = true) }

            return ParsedPackage(
                metadata = EpubMetadata(title.ifBlank { "Untitled" }, creator, coverHref),
                chapters = chapters,
                ncxHref = ncxHref,
                navHref = navHref,
                coverCandidates = coverCandidates
            )
        }

        private class ParsedPackage(
            val metadata: EpubMetadata,
            val chapters: List<EpubChapter>,
            val ncxHref: String?,
            val navHref: String?,
            val coverCandidates: List<String>
        )

        // A table of contents links relative to its own file; this turns such a link into a path
        // relative to the package folder, as the chapters' paths are.
        private fun tocLinkResolver(zip: ZipFile, tocPath: String): (String) -> String {
            val pkgDir = findPackagePath(zip)?.substringBeforeLast('/', "").orEmpty()
            val tocDir = (if (pkgDir.isEmpty()) tocPath else tocPath.removePrefix("$pkgDir/")).substringBeforeLast('/', "")
            return { if (tocDir.isEmpty() || it.isBlank() || it.contains(':')) it else normalizePath("$tocDir/$it") }
        }

        /**
         * Parse the NCX (EPUB 2) navigation file. EPUB 2 NCX files are structured
         * as nested navPoints, each with a navLabel text and a content src.
         */
        private fun parseNcxToc(zip: ZipFile, ncxPath: String): List<EpubTocEntry> {
            val entry = zip.getEntry(ncxPath) ?: return emptyList()
            val resolve = tocLinkResolver(zip, ncxPath)
            val entries = ArrayList<EpubTocEntry>()
            zip.getInputStream(entry).use { input ->
                val parser = Xml.newPullParser()
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                parser.setInput(input, null)
                // The first navPoint raises depth to 0 and a nested one to 1. Closing tags clamp
                // at -1, so stray end tags cannot push depth below the start value.
                var depth = -1  // Start at -1 so first navPoint → depth 0
                var currentLabel = StringBuilder()
                var currentSrc: String? = null
                var inLabel = false
                var event = parser.eventType
                while (event != XmlPullParser.END_DOCUMENT) {
                    when (event) {
                        XmlPullParser.START_TAG -> when (parser.name.lowercase()) {
                            "navpoint" -> {
                                depth++
                                currentLabel = StringBuilder()
                                currentSrc = null
                            }
                            "text" -> inLabel = true
                            "content" -> {
                                currentSrc = parser.getAttributeValue(null, "src")
                                    ?.let(resolve)
                                val label = currentLabel.toString().trim()
                                val src = currentSrc
                                // An entry is recorded at its content tag, before any child
                                // navPoints. It uses the label seen since the most recent
                                // navPoint start, and is skipped when either is missing or blank.
                                if (src != null && src.isNotBlank() && label.isNotEmpty()) {
                                    entries += EpubTocEntry(label = label, href = src, depth = depth.coerceAtLeast(0))
                                }
                            }
                        }
                        XmlPullParser.TEXT -> if (inLabel) currentLabel.append(parser.text)
                        XmlPullParser.END_TAG -> when (parser.name.lowercase()) {
                            "text" -> inLabel = false
                            "navpoint" -> {
                                // Because of the clamp, unbalanced closing tags cannot drive later
                                // depths negative.
                                depth = (depth - 1).coerceAtLeast(-1)
                            }
                        }
                    }
                    event = parser.next()
                }
            }
            return entries
        }

        /**
         * Parse the EPUB 3 nav document (HTML nav element). Lists like
         * <nav epub:type="toc"><ol><li><a href="ch1.xhtml">Chapter One</a></li></ol></nav>
         */
        private fun parseNavToc(zip: ZipFile, navPath: String): List<EpubTocEntry> {
            val entry = zip.getEntry(navPath) ?: return emptyList()
            val resolve = tocLinkResolver(zip, navPath)
            val entries = ArrayList<EpubTocEntry>()
            zip.getInputStream(entry).use { input ->
                val parser = Xml.newPullParser()
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                parser.setInput(input, null)
                // Every ol/ul in the document counts toward depth, not only those inside the toc
                // nav. Anchors in other nav lists are collected too.
                var depth = 0
                var currentLabel = StringBuilder()
                var currentSrc: String? = null
                var inAnchor = false
                var event = parser.eventType
                while (event != XmlPullParser.END_DOCUMENT) {
                    when (event) {
                        XmlPullParser.START_TAG -> when (parser.name.lowercase()) {
                            "ol", "ul" -> depth++
                            "a" -> {
                                inAnchor = true
                                currentLabel = StringBuilder()
                                currentSrc = parser.getAttributeValue(null, "href")
                                    ?.let(resolve)
                            }
                        }
                        XmlPullParser.TEXT -> if (inAnchor) currentLabel.append(parser.text)
                        XmlPullParser.END_TAG -> when (parser.name.lowercase()) {
                            "a" -> {
                                val label = currentLabel.toString().trim()
                                val src = currentSrc
                                if (src != null && src.isNotBlank() && label.isNotEmpty()) {
                                    // The outermost list has depth 1, so subtracting one makes its
                                    // links depth 0. A link inside a list nested in an li gets
                                    // depth 1.
                                    entries += EpubTocEntry(label = label, href = src, depth = (depth - 1).coerceAtLeast(0))
                                }
                                inAnchor = false
                                currentSrc = null
                            }
                            "ol", "ul" -> depth = (depth - 1).coerceAtLeast(0)
                        }
                    }
                    event = parser.next()
                }
            }
            return entries
        }

        /**
         * Try the nav document first, then the NCX, then fall back to a flat
         * spine list if neither produces entries.
         */
        private fun loadToc(zip: ZipFile, rootDir: String, doc: ParsedPackage): List<EpubTocEntry> {
            // Try nav document first (EPUB 3 standard)
            doc.navHref?.let { nav ->
                val navEntries = runCatching { parseNavToc(zip, join(rootDir, nav)) }.getOrNull().orEmpty()
                // A nav document that is missing, fails to parse or yields no entries falls
                // through to the NCX.
                if (navEntries.isNotEmpty()) return navEntries
            }
            // Try NCX (EPUB 2 or EPUB 3 with NCX fallback)
            doc.ncxHref?.let { ncx ->
                val ncxEntries = runCatching { parseNcxToc(zip, join(rootDir, ncx)) }.getOrNull().orEmpty()
                if (ncxEntries.isNotEmpty()) return ncxEntries
            }
            // Fall back to flat spine list
            return doc.chapters.mapIndexed { i, ch ->
                EpubTocEntry(label = "Section ${i + 1}", href = ch.href, depth = 0)
            }
        }

        /**
         * Unlike resolvePath, this only trims slashes and prefixes rootDir. "." and ".." segments
         * are left in place.
         */
        private fun join(rootDir: String, href: String): String {
            val path = href.trim('/')
            return if (rootDir.isEmpty()) path else "$rootDir/$path"
        }

        /** Read an arbitrary resource by href, trying the root-relative path, then the href as given. */
        private fun readResourceBytes(zip: ZipFile, rootDir: String, href: String): ByteArray? {
            val clean = href.substringBefore('#').trim('/')
            // An href that is only a fragment or only slashes cannot name an entry.
            if (clean.isEmpty()) return null
            val candidates = buildList {
                if (rootDir.isEmpty()) add(clean) else {
                    // The root-relative form is tried first, then the href as given, for hrefs
                    // that are already archive-relative.
                    add(normalizePath("$rootDir/$clean"))
                    add(clean)
                }
            }
            val entry = candidates.firstNotNullOfOrNull { runCatching { zip.getEntry(it) }.getOrNull() }
                ?: return null
            return runCatching { zip.getInputStream(entry).use { it.readBytes() } }
                .getOrNull()?.takeIf { it.isNotEmpty() }
        }

        /** Resolve `.` and `..` segments so chapter-relative asset paths still match zip entries. */
        private fun normalizePath(path: String): String {
            val segments = ArrayDeque<String>()
            // Empty and "." segments vanish, and ".." pops the previous segment.
            // "OEBPS/Text/../Images/c.jpg" becomes "OEBPS/Images/c.jpg". A ".." with nothing to
            // pop is dropped, and leading or doubled slashes collapse.
            for (part in path.split('/')) {
                when (part) {
                    "", "." -> Unit
                    ".." -> if (segments.isNotEmpty()) segments.removeLast()
                    else -> segments.addLast(part)
                }
            }
            return segments.joinToString("/")
        }
    }
}
