/*
 * Turns a presentation file into a Presentation of slides holding text boxes and pictures. It
 * first reads the file as a pptx ZIP and falls back to an extracted-text reader when that returns
 * null. The ZIP path reads the slide size and orders slide parts by number. For each slide it
 * parses the relationships, resolves placeholder geometry from the linked layout and master, then
 * pulls text runs and image bytes out of the slide XML. Resolved placeholder geometry is cached
 * per layout path for the length of one loadFromZip call.
 */
package unnamed

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipFile

object PptxSlideReader {

        /** Parses a .pptx (ZIP) file, falling back to the plain-text slide reader. */
        fun loadPresentation(path: String): Presentation? =
            loadFromZip(path) ?: loadFromTextLines(path)

        // ── Text fallback ─────────────────────────────────────────────────────

        fun loadFromTextLines(path: String): Presentation? {
            // An exception from the extractor or a null result ends the fallback with null; the
            // result is used as one list of paragraph strings per slide.
            val lines = runCatching { SlideTextExtractor.extract(File(path)) }.getOrNull() ?: return null
            // An empty slide list counts as failure, so the caller gets null rather than a
            // presentation without slides.
            if (lines.isEmpty()) return null
            val DEFAULT_W = 9_144_000L
            val DEFAULT_H = 6_858_000L
            // Each paragraph string becomes one 18-point, non-bold, left-aligned run. A slide's
            // paragraphs share one text box with zero offset and size, and the slide flag is
            // false, the value loadFromZip gives slides whose shapes lack a positive size.
            val slides = lines.map { paragraphs ->
                val runs = paragraphs.map { text -> Paragraph(listOf(TextRun(text, 18f, false)), "l") }
                val shape = SlideElement.TextBox(0L, 0L, 0L, 0L, runs)
                // A slide with no paragraphs gets no shape at all rather than an empty text box.
                Slide(if (paragraphs.isEmpty()) emptyList() else listOf(shape), false)
            }
            return Presentation(DEFAULT_W, DEFAULT_H, slides)
        }

        // ── ZIP / pptx path ───────────────────────────────────────────────────

        fun loadFromZip(path: String): Presentation? {
            // A path that cannot be opened as a ZIP returns null, which sends loadPresentation to
            // the text fallback.
            val zip = try { ZipFile(path) } catch (_: Exception) { return null }
            // An exception while reading any entry discards the whole presentation, not just the
            // failing slide; use closes the archive on every exit, including the early null return
            // below.
            return try {
                zip.use { z ->
                    var slideW = 9_144_000L
                    var slideH = 6_858_000L
                    // Without presentation.xml the default size above stays in place.
                    z.getEntry("ppt/presentation.xml")?.let { e ->
                        z.getInputStream(e).use { stream ->
                            val (w, h) = readSlideSize(stream)
                            slideW = w
                            slideH = h
                        }
                    }

                    val orderedSlides = mutableListOf<Pair<Int, String>>()
                    // The whole entry name must match, so layouts, masters and rels parts under
                    // other folders are not taken as slides.
                    val slideRe = Regex("ppt/slides/slide(\\d+)\\.xml")
                    val entries = z.entries()
                    while (entries.hasMoreElements()) {
                        val name = entries.nextElement().name
                        slideRe.matchEntire(name)?.let { m ->
                            orderedSlides += m.groupValues[1].toInt() to name
                        }
                    }
                    // A ZIP with no slide parts is not treated as a presentation.
                    if (orderedSlides.isEmpty()) return null
                    // Sorting by the parsed number gives numeric order, so slide10 follows slide9
                    // instead of slide1 as a string sort would place it.
                    orderedSlides.sortBy { it.first }

                    // Shared by all slides of this call, so a layout used by many slides is
                    // resolved once.
                    val layoutCache = HashMap<String, Map<String, Geom>>()
                    // At most the first 200 slides by number are loaded; each slide's rels path is
                    // rebuilt from its parsed number.
                    val slides = orderedSlides.take(200).map { (slideIdx, slidePath) ->
                        val relsPath = "ppt/slides/_rels/slide$slideIdx.xml.rels"
                        // A slide without a rels part gets no placeholder geometry and no
                        // pictures, since both lookups go through relationship ids.
                        val rels = z.getEntry(relsPath)?.let { e ->
                            z.getInputStream(e).use { stream -> parseRelationships(stream) }
                        } ?: emptyMap()
                        val placeholders = resolveLayoutPlaceholders(z, rels, layoutCache)
                        // The entry exists because slidePath came from the archive's own listing.
                        val shapes = z.getInputStream(z.getEntry(slidePath)).use { stream ->
                            parseSlideShapes(stream, rels, z, placeholders)
                        }
                        // True only when there is at least one shape and every shape has positive
                        // width and height; one text box left with zero extent after placeholder
                        // lookup makes the whole slide unpositioned.
                        val positioned = shapes.isNotEmpty() && shapes.all { it.width > 0L && it.height > 0L }
                        Slide(shapes, positioned)
                    }
                    Presentation(slideW, slideH, slides)
                }
            } catch (_: Exception) { null }
        }

        /**
         * Offset (x, y) and extent (cx, cy) of a shape, in the same units as the slide size, taken
         * from off and ext elements.
         */
        data class Geom(
            val x: Long,
            val y: Long,
            val cx: Long,
            val cy: Long,
        )

        @Throws(IOException::class, XmlPullParserException::class)
        fun readSlideSize(input: InputStream): Pair<Long, Long> {
            val p = Xml.newPullParser()
            p.setInput(input, null)
            var event = p.eventType
            val DEFAULT_W = 9_144_000L
            val DEFAULT_H = 6_858_000L
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    // Any prefix is dropped before comparing; the first sldSz element decides the
                    // result.
                    val name = p.name?.substringAfterLast(':')
                    if (name == "sldSz") {
                        // Each dimension falls back on its own, so a missing or non-numeric cy
                        // still keeps a parsed cx.
                        val valueW = p.getAttributeValue(null, "cx")?.let { it.toLongOrNull() } ?: DEFAULT_W
                        val valueH = p.getAttributeValue(null, "cy")?.let { it.toLongOrNull() } ?: DEFAULT_H
                        return valueW to valueH
                    }
                }
                event = p.next()
            }
            /**
             * Reached only when the document has no sldSz element.
             */
            return DEFAULT_W to DEFAULT_H
        }

        /** Collects placeholder geometry from the slide's layout and its master; layout entries win. */
        fun resolveLayoutPlaceholders(
            zip: ZipFile,
            slideRels: Map<String, String>,
            cache: HashMap<String, Map<String, Geom>>,
        ): Map<String, Geom> {
            // Only the first relationship target naming a layout is used; a slide without one gets
            // an empty map and nothing is cached.
            val layoutPath = slideRels.values.firstOrNull { it.contains("slideLayouts/") } ?: return emptyMap()
            // Keyed by layout path, so slides sharing a layout get the same resolved map.
            cache[layoutPath]?.let { return it }
            // Read or parse failures of the layout, its rels or the master become empty maps
            // instead of failing the slide.
            val layoutGeom = zip.getEntry(layoutPath)?.let { e ->
                runCatching { zip.getInputStream(e).use { parseShapeGeometries(it) } }.getOrNull()
            } ?: emptyMap()
            // The rels path comes from the layout's file name, e.g.
            // ppt/slideLayouts/slideLayout2.xml gives
            // ppt/slideLayouts/_rels/slideLayout2.xml.rels.
            val layoutRels = zip.getEntry(
                layoutPath.substringAfterLast('/').removeSuffix(".xml").let {
                    "ppt/slideLayouts/_rels/$it.xml.rels"
                }
            )?.let { e -> runCatching { zip.getInputStream(e).use { parseRelationships(it) } }.getOrNull() } ?: emptyMap()
            val masterPath = layoutRels.values.firstOrNull { it.contains("slideMasters/") }
            val masterGeom = masterPath?.let { path ->
                zip.getEntry(path)?.let { e ->
                    runCatching { zip.getInputStream(e).use { parseShapeGeometries(it) } }.getOrNull()
                }
            } ?: emptyMap()

            // Master entries go in first and layout entries overwrite them key by key, so a layout
            // t:title replaces the master's t:title while a master-only key such as i:1 remains.
            val resolved = HashMap<String, Geom>(masterGeom)
            resolved.putAll(layoutGeom)
            cache[layoutPath] = resolved
            return resolved
        }

        @Throws(IOException::class, XmlPullParserException::class)
        fun parseShapeGeometries(input: InputStream): Map<String, Geom> {
            val p = Xml.newPullParser()
            p.setInput(input, null)
            var event = p.eventType
            // Per-shape state, reset at each sp start and read once at its end.
            var inSp = false
            var ptype: String? = null
            var pidx: String? = null
            var spOffX = 0L
            var spOffY = 0L
            var spExtX = 0L
            var spExtY = 0L
            var hasOff = false
            var hasExt = false
            val result = HashMap<String, Geom>()

            // A shape is recorded only with an offset and a positive extent. It is stored under
            // its type key and, when present, its idx key, and putIfAbsent keeps the first shape
            // seen for each key.
            fun flush() {
                if (!(hasOff && hasExt && spExtX > 0L && spExtY > 0L)) return
                val geom = Geom(spOffX, spOffY, spExtX, spExtY)
                ptype?.let { result.putIfAbsent(placeholderKey(it), geom) }
                pidx?.let { result.putIfAbsent("i:$it", geom) }
            }

            while (event != XmlPullParser.END_DOCUMENT) {
                val local = p.name?.substringAfterLast(':')
                when (event) {
                    XmlPullParser.START_TAG -> when (local) {
                        "sp" -> {
                            inSp = true
                            ptype = null
                            pidx = null
                            spOffX = 0L
                            spOffY = 0L
                            spExtX = 0L
                            spExtY = 0L
                            hasOff = false
                            hasExt = false
                        }
                        "ph" -> if (inSp) {
                            // A ph without a type counts as body, the same default
                            // parseSlideShapes uses, so both sides build matching keys.
                            ptype = p.attrValueByLocalName("type") ?: "body"
                            pidx = p.attrValueByLocalName("idx")
                        }
                        "off" -> if (inSp && !hasOff) {
                            // Only the first off and the first ext carrying cx in a shape are
                            // taken, so later transforms inside the shape do not overwrite its
                            // own; ext elements without cx, such as extension-list entries, are
                            // skipped.
                            spOffX = p.getAttributeValue(null, "x")?.toLongOrNull() ?: 0L
                            spOffY = p.getAttributeValue(null, "y")?.toLongOrNull() ?: 0L
                            hasOff = true
                        }
                        "ext" -> if (inSp && !hasExt && p.getAttributeValue(null, "cx") != null) {
                            spExtX = p.getAttributeValue(null, "cx")?.toLongOrNull() ?: 0L
                            spExtY = p.getAttributeValue(null, "cy")?.toLongOrNull() ?: 0L
                            hasExt = true
                        }
                    }
                    XmlPullParser.END_TAG -> when (local) {
                        "sp" -> {
                            flush()
                            inSp = false
                        }
                    }
                }
                event = p.next()
            }
            return result
        }

        /**
         * The same mapping is used when storing and when looking up, so a centered title finds
         * title geometry, e.g. ctrTitle becomes t:title and subTitle becomes t:body, while other
         * types keep their own key such as t:dt.
         */
        fun placeholderKey(type: String): String = when (type) {
            "ctrTitle" -> "t:title"
            "subTitle" -> "t:body"
            else -> "t:$type"
        }

        /**
         * Compares the part after the last colon, so r:embed and embed both match embed; returns
         * the first match or null.
         */
        fun XmlPullParser.attrValueByLocalName(local: String): String? {
            for (i in 0 until attributeCount) {
                val name = getAttributeName(i)?.substringAfterLast(':')
                if (name == local) return getAttributeValue(i)
            }
            return null
        }

        /** Reads `.rels` part and returns `relId → full zip path` mapping. */
        @Throws(IOException::class, XmlPullParserException::class)
        fun parseRelationships(input: InputStream): Map<String, String> {
            val p = Xml.newPullParser()
            p.setInput(input, null)
            val map = HashMap<String, String>()
            var event = p.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && p.name == "Relationship") {
                    val id = p.getAttributeValue(null, "Id")
                    val target = p.getAttributeValue(null, "Target")
                    // Relationships lacking an Id or a Target are skipped.
                    if (id != null && target != null) {
                        // Drops one leading ../ and one leading slash, then prefixes ppt/, e.g.
                        // ../slideLayouts/slideLayout2.xml becomes
                        // ppt/slideLayouts/slideLayout2.xml. A repeated Id keeps the last target.
                        map[id] = "ppt/" + target.removePrefix("../").removePrefix("/")
                    }
                }
                event = p.next()
            }
            return map
        }

        /** Pull-parser for a single slide's text shapes and pictures. */
        @Throws(IOException::class, XmlPullParserException::class)
        fun parseSlideShapes(
            input    : InputStream,
            rels         : Map<String, String>,
            zip      : ZipFile,
            placeholders : Map<String, Geom>,
        ): List<SlideElement> {
            val p = Xml.newPullParser()
            p.setInput(input, null)
            val result = mutableListOf<SlideElement>()

            // Shape-level geometry state
            var inSp = false; var inPic = false
            // sx, sy, ex and ey hold the current shape's offset and extent; hasOff and hasExt
            // record whether the slide itself supplied them, which decides what placeholder lookup
            // may fill in.
            var sx = 0L; var sy = 0L; var ex = 0L; var ey = 0L
            var hasOff = false; var hasExt = false
            var blipEmbed  : String? = null
            var ptype      : String? = null
            var pidx       : String? = null
            // runs collects finished paragraphs of the current shape and paraRuns the runs of the
            // current paragraph; both lists are reused, so copies are stored in results.
            val runs       = mutableListOf<Paragraph>()
            val paraRuns   = mutableListOf<TextRun>()
            var paraAlign  = "l"
            val runText    = StringBuilder()
            // Formatting from the latest rPr, put back to these defaults after each run ends.
            var runSize    = 18f
            var runBold    = false
            var inText     = false

            // Runs at every sp or pic start, clearing geometry, image id, placeholder ids and
            // collected paragraphs before the next shape.
            fun resetShape() {
                hasOff = false; hasExt = false; blipEmbed = null
                ptype = null; pidx = null; sx = 0L; sy = 0L; ex = 0L; ey = 0L
                runs.clear(); paraRuns.clear(); paraAlign = "l"
            }

            // Fills missing offset/size from the matching layout or master placeholder.
            fun applyPlaceholderGeometry() {
                // A shape that already has an offset and a positive extent keeps them unchanged.
                if (hasOff && hasExt && ex > 0L && ey > 0L) return

                // Lookup tries the idx key first, then the type key. When neither matches, the
                // shape keeps its own values, which may be zero.
                val matched = pidx?.let { placeholders["i:$it"] }
                    ?: ptype?.let { placeholders[placeholderKey(it)] }
                    ?: return

                // Offset and extent are filled separately: a title with its own off but no ext
                // keeps its x and y and takes cx and cy from the matched entry.
                if (!hasOff) {
                    sx = matched.x
                    sy = matched.y
                }
                if (!hasExt || ex <= 0L || ey <= 0L) {
                    ex = matched.cx
                    ey = matched.cy
                }
            }

            var event = p.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                // Prefixes are stripped so element names match whether or not they arrive
                // qualified.
                val local = p.name?.substringAfterLast(':')
                when (event) {

                    XmlPullParser.START_TAG -> when (local) {

                        "sp"  -> { resetShape(); inSp = true  }
                        "pic" -> { resetShape(); inPic = true }

                        "p" -> if (inSp) { paraRuns.clear(); paraAlign = "l" }

                        "pPr" -> if (inSp) {
                            // Alignment is kept as written in the algn attribute, with l when
                            // absent.
                            paraAlign = p.getAttributeValue(null, "algn") ?: "l"
                        }

                        "rPr" -> if (inSp) {
                            // sz is in hundredths of a point, so sz="2400" gives 24f; a missing or
                            // unparsable value gives 18f.
                            runSize  = p.getAttributeValue(null, "sz")
                                ?.toFloatOrNull()?.div(100f) ?: 18f
                            val bold = p.getAttributeValue(null, "b")
                            // Only 1 or true counts as bold.
                            runBold  = bold == "1" || bold == "true"
                        }

                        "t" -> if (inSp) { runText.setLength(0); inText = true }

                        "off" -> if ((inSp || inPic) && !hasOff) {
                            // As in parseShapeGeometries, only the first off and the first ext
                            // with cx per shape or picture are kept.
                            sx = p.getAttributeValue(null, "x")?.toLongOrNull() ?: 0L
                            sy = p.getAttributeValue(null, "y")?.toLongOrNull() ?: 0L
                            hasOff = true
                        }
                        "ext" -> if ((inSp || inPic) && !hasExt && p.getAttributeValue(null, "cx") != null) {
                            ex = p.getAttributeValue(null, "cx")?.toLongOrNull() ?: 0L
                            ey = p.getAttributeValue(null, "cy")?.toLongOrNull() ?: 0L
                            hasExt = true
                        }

                        "blip" -> if (inPic && blipEmbed == null) {
                            // Only the first blip in a picture supplies the relationship id used
                            // to load its bytes.
                            blipEmbed = p.attrValueByLocalName("embed")
                        }

                        "ph" -> if (inSp || inPic) {
                            // These ids are looked up against the i: and t: keys built by
                            // parseShapeGeometries.
                            ptype = p.attrValueByLocalName("type") ?: "body"
                            pidx  = p.attrValueByLocalName("idx")
                        }
                    }

                    XmlPullParser.END_TAG -> when (local) {

                        "r" -> if (inSp && runText.isNotEmpty()) {
                            // Runs without text are dropped; after each stored run, size and bold
                            // go back to 18 and false, so a following run without rPr does not
                            // inherit them.
                            paraRuns.add(TextRun(runText.toString(), runSize, runBold)); runSize = 18f; runBold = false
                        }

                        "p" -> if (inSp && paraRuns.isNotEmpty()) {
                            // A copy is stored because paraRuns is cleared at the next paragraph
                            // start.
                            runs.add(Paragraph(ArrayList(paraRuns), paraAlign))
                        }

                        "sp" -> {
                            // A shape with no stored paragraph produces no element, so an empty
                            // placeholder adds nothing.
                            if (runs.isNotEmpty()) {
                                applyPlaceholderGeometry()
                                result.add(SlideElement.TextBox(sx, sy, ex, ey, ArrayList(runs)))
                            }
                            inSp = false
                        }

                        "pic" -> {
                            // A picture is kept only when its embed id resolves through rels to an
                            // existing entry; the whole image is read into memory.
                            val imagePath = blipEmbed?.let { rels[it] }
                            val bytes = imagePath?.let { path ->
                                zip.getEntry(path)?.let { imgE ->
                                    zip.getInputStream(imgE).use { it.readBytes() }
                                }
                            }
                            if (bytes != null) {
                                applyPlaceholderGeometry()
                                result.add(SlideElement.Picture(sx, sy, ex, ey, bytes))
                            }
                            inPic = false
                        }

                        "t" -> if (inSp) inText = false
                    }

                    // Text counts only between the start and end of a t element, and several text
                    // events inside one t are joined together.
                    XmlPullParser.TEXT -> if (inText) runText.append(p.text)
                }

                event = p.next()
            }
            return result
        }
    }
