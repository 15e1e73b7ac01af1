/*
 * Turns a file into a list of document blocks, first by reading it as a zip archive and then, if
 * that yields nothing, as plain text. The archive path reads the relationship part into an
 * id-to-entry map, then streams the document part through a pull parser whose local variables act
 * as a state machine. Start and end tags open and close runs, paragraphs, cells, rows and tables,
 * and picture bytes are pulled from the archive through that map. If the structured pass yields
 * nothing, a flat text pass runs over a fresh stream of the same entry. Both paths stop at 4000
 * blocks.
 */
package unnamed

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipFile
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Extracts paragraphs, table rows and pictures from a .docx file, falling back to
 * reading the file as plain text.
 */
object DocxTextExtractor2 {

    /**
     * The archive attempt always runs first, so a readable archive that contains the document
     * entry never reaches the plain-text reader; null comes back only when both readers give up.
     */
    fun parseFile(path: String): ParsedDocument? {
        return parseDocx(path) ?: parsePlainText(path)
    }

    /**
     * A missing attribute counts as true, so a flag element with no value switches formatting on:
     * null gives true, "1" or "true" give true, and "0" or "false" give false.
     */
    fun String?.isTrueValue(): Boolean = this == null || this == "1" || this == "true"
    /**
     * Matches on the part after the first colon and returns the first hit, so "w:val" and a bare
     * "val" both match "val"; returns null when no attribute matches.
     */
    fun XmlPullParser.findAttributeValue(localName: String): String? {
        for (attrIndex in 0 until attributeCount) {
            val attrName = getAttributeName(attrIndex)
            val attrLocalName = attrName?.substringAfter(':')
            if (attrLocalName == localName) {
                return getAttributeValue(attrIndex)
            }
        }
        return null
    }
    /**
     * A single String argument resolves to this extension, because the parser's own overloads take
     * either an index or a namespace-and-name pair.
     */
    fun XmlPullParser.getAttributeValue(localName: String): String? = findAttributeValue(localName)

    // Helper for local name without namespace prefix.
    fun XmlPullParser.getLocalName(): String? = name?.substringAfter(':')

    /**
     * Returns null when reading fails, when the content is blank, or when no block is produced, so
     * callers never see an empty document.
     */
    fun parsePlainText(path: String): ParsedDocument? {
        // runCatching turns any read error into null, which the blank check below then rejects.
        val content = runCatching { TextFileReader.readText(File(path)) }.getOrNull()
        if (content.isNullOrBlank()) return null
        val blocks = mutableListOf<DocxBlock>()
        var emittedBlank = false
        for (line in content.split(*charArrayOf())) {
            // Caps the output at 4000 blocks; the remaining lines are ignored.
            if (blocks.size >= 4000) break
            if (line.isBlank()) {
                // A run of blank lines collapses into one empty paragraph, and none is added
                // before the first content block.
                if (!emittedBlank && blocks.isNotEmpty()) blocks += DocxBlock.Paragraph(emptyList(), "left", -1)
                emittedBlank = true
                continue
            }
            // Only lines containing a tab are split into cells; other lines get an empty list, so
            // their non-empty count is 0.
            val cells = if ('\t' in line) line.split(*charArrayOf()).map { it.trim() } else emptyList()
            val nonEmptyCells = cells.count { it.isNotEmpty() }
            emittedBlank = false
            // A table row needs at least two non-empty cells; otherwise the whole trimmed line
            // becomes a plain left-aligned 12pt paragraph.
            if (nonEmptyCells > 1) {
                blocks += DocxBlock.TableRow(cells, isHeader = false)
            } else {
                blocks += DocxBlock.Paragraph(listOf(TextRun(line.trim(), false, false, false, 12.0f)), "left", -1)
            }
        }
        return if (blocks.isEmpty()) null else ParsedDocument(blocks)
    }

    fun parseDocx(path: String): ParsedDocument? {
        // A path that cannot be opened as a zip returns null, which lets parseFile fall back to
        // plain text.
        val zip = try {
            ZipFile(path)
        } catch (e: Exception) {
            return null
        }
        try {
            // use closes the archive on every exit, including the early returns inside the lambda.
            zip.use { zipFile ->
                val documentEntry = zipFile.getEntry("word/document.xml") ?: return null
                // The relationship part is optional; without it the map is empty and no picture
                // can be resolved.
                val relationsEntry = zipFile.getEntry("word/_rels/document.xml.rels")
                val relationships = relationsEntry?.let { entry ->
                    zipFile.getInputStream(entry).use { stream -> parseRelationships(stream) }
                } ?: emptyMap()

                // Any parse failure becomes an empty list, which sends control to the flat-text
                // fallback below.
                val parsedBlocks = runCatching {
                    zipFile.getInputStream(documentEntry).use { input ->
                        parseDocumentBody(input, relationships, zipFile)
                    }
                }.getOrNull().orEmpty()
                if (parsedBlocks.isNotEmpty()) return ParsedDocument(parsedBlocks)

                // Opens a second stream, because the first one was consumed by the structured
                // pass.
                val text = runCatching {
                    zipFile.getInputStream(documentEntry).use { input -> extractText(input) }
                }.getOrDefault("")
                if (text.isBlank()) return null
                // The fallback keeps no formatting: every piece becomes a left-aligned, 12pt,
                // non-heading paragraph.
                val blocks = text.split(*charArrayOf()).map {
                    DocxBlock.Paragraph(listOf(TextRun(it, false, false, false, 12.0f)), "left", -1)
                }
                return ParsedDocument(blocks)
            }
        } catch (e: Exception) {
            return null
        }
    }

    @Throws(IOException::class, XmlPullParserException::class)
    fun extractText(input: InputStream): String {
        // Passing null as the encoding lets the pull parser detect it from the stream.
        val parser = android.util.Xml.newPullParser()
        parser.setInput(input, null)

        val stringBuilder = StringBuilder()
        var insideTextElement = false
        var eventType = parser.eventType

        while (eventType != XmlPullParser.END_DOCUMENT) {
            // Text events have no name, so for them localName is null and no tag branch matches.
            val localName = parser.getLocalName()
            when (eventType) {
                XmlPullParser.START_TAG -> when (localName) {
                    "" -> insideTextElement = true
                    "tab" -> stringBuilder.append('\t')
                    "", "" -> stringBuilder.append('\n')
                }
                XmlPullParser.END_TAG -> when (localName) {
                    "" -> insideTextElement = false
                    "" -> stringBuilder.append('\n')
                }
                // Character data is kept only while the flag is set, so text outside the flagged
                // elements is dropped.
                XmlPullParser.TEXT -> if (insideTextElement) stringBuilder.append(parser.text)
            }
            eventType = parser.next()
        }
        // trim strips the tabs and newlines that tags added at either end.
        return stringBuilder.toString().trim()
    }

    @Throws(IOException::class, XmlPullParserException::class)
    fun parseRelationships(input: InputStream): Map<String, String> {
        val map = hashMapOf<String, String>()
        val parser = android.util.Xml.newPullParser()
        parser.setInput(input, null)
        var eventType = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && parser.name == "Relationship") {
                val id = parser.getAttributeValue(null, "")
                val target = parser.getAttributeValue(null, "Target")
                if (id != null && target != null && !target.startsWith("http")) {
                    // Maps a target to an archive path: "media/image1.png" becomes
                    // "word/media/image1.png", and "../media/x.png" becomes "word/media/x.png".
                    map[id] = "word/" + target.removePrefix("../").removePrefix("/")
                }
            }
            eventType = parser.next()
        }
        return map
    }

    @Throws(IOException::class, XmlPullParserException::class)
    fun parseDocumentBody(
        input: InputStream,
        relationships: Map<String, String>,
        zipFile: ZipFile
    ): List<DocxBlock> {
        val parser = android.util.Xml.newPullParser()
        parser.setInput(input, null)

        val result = mutableListOf<DocxBlock>()
        // This list is replaced with a fresh one at paragraph start and copied when emitted, so
        // emitted paragraphs never share it.
        var paraRuns = mutableListOf<TextRun>()
        // Holds the text of the current run; it is cleared both when the run starts and when it
        // ends.
        val paraBuffer = StringBuilder()
        var paraAlignment = "left"
        var paraHeading = -1

        // These formatting flags are reset to defaults by a start tag and then captured into each
        // TextRun when its run closes.
        var paragraphBold = false
        var paragraphItalic = false
        var paragraphUnderline = false
        var paragraphFontSize = 12f

        var insideText = false
        // Table nesting depth, which never goes below zero; rows are collected only while it is
        // positive.
        var tableInside = 0
        val tableBuffer = StringBuilder()
        var tableCells = mutableListOf<String>()
        // Counts the rows emitted since the latest table start; the row emitted while it is 0 is
        // flagged as the header.
        var emittedRows = 0
        // Lets several empty paragraphs in a row produce a single empty block.
        var emptyParagraphStreak = 0
        // While this is set, run text and pictures go to the table buffers instead of the
        // paragraph.
        var insideCell = false
        val tableImages = mutableListOf<DocxBlock.Picture>()
        val paragraphImages = mutableListOf<DocxBlock.Picture>()

        var eventType = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // The cap is checked once per event, and one event can add a paragraph plus its
            // pictures, so the result can slightly exceed 4000.
            if (result.size >= 4000) break
            val localName = parser.getLocalName()
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    when (localName) {
                        "" -> {
                            paraRuns = mutableListOf()
                            paragraphImages.clear()
                            paraAlignment = "left"
                            paraHeading = -1
                        }
                        "" -> {
                            paragraphBold = false
                            paragraphItalic = false
                            paragraphUnderline = false
                            paragraphFontSize = 12f
                        }
                        "" -> {
                            paraBuffer.setLength(0)
                            insideText = true
                        }
                        "tab" -> paraBuffer.append('\t')
                        "" -> if (paraBuffer.isNotEmpty()) paraBuffer.append("\n")
                        "pStyle" -> {
                            // Lowercasing makes the style match case-insensitive: "Title" gives 0,
                            // "Heading2" gives 2, "Heading" with no digits gives 1, and anything
                            // else gives -1.
                            val value = parser.getAttributeValue("val")?.lowercase().orEmpty()
                            when {
                                value.startsWith("title") -> paraHeading = 0
                                value.startsWith("heading") -> paraHeading = value.filter { it.isDigit() }.toIntOrNull() ?: 1
                                else -> paraHeading = -1
                            }
                        }
                        "" -> paraAlignment = parser.getAttributeValue("val") ?: "left"
                        "" -> paragraphBold = parser.getAttributeValue("val").isTrueValue()
                        "" -> paragraphItalic = parser.getAttributeValue("val").isTrueValue()
                        "" -> paragraphUnderline = parser.getAttributeValue("val")?.let { it != "none" } ?: true
                        "" -> {
                            val raw = parser.getAttributeValue("val")
                            // The value is halved, so "28" gives 14.0; a missing or non-numeric
                            // value gives 12.
                            paragraphFontSize = raw?.toFloatOrNull()?.div(2f) ?: 12f
                        }
                        "" -> {
                            tableInside += 1
                            emittedRows = 0
                        }
                        "" -> {
                            if (tableInside > 0) tableCells = ArrayList()
                        }
                        "" -> {
                            if (tableInside > 0) {
                                tableBuffer.setLength(0)
                                insideCell = true
                            }
                        }
                        "blip" -> {
                            // Resolves the embed id through the relationship map to an archive
                            // entry and reads its bytes into memory; a gap at any step drops the
                            // picture silently.
                            val relId = parser.getAttributeValue("embed")
                            val target = relId?.let { relationships[it] }
                            val entry = target?.let { zipFile.getEntry(it) }
                            val bytes = entry?.let { zipFile.getInputStream(it).use(InputStream::readBytes) }
                            if (bytes != null) {
                                if (insideCell) tableImages.add(DocxBlock.Picture(bytes)) else paragraphImages.add(DocxBlock.Picture(bytes))
                            }
                        }
                    }
                }
                XmlPullParser.TEXT -> if (insideText) paraBuffer.append(parser.text)
                XmlPullParser.END_TAG -> {
                    when (localName) {
                        "" -> insideText = false
                        "" -> {
                            // Inside a cell the run's text is appended without its formatting;
                            // outside, it becomes a TextRun carrying the current flags and size.
                            if (paraBuffer.isNotEmpty()) {
                                if (insideCell) tableBuffer.append(paraBuffer) else paraRuns.add(
                                    TextRun(
                                        text = paraBuffer.toString(),
                                        bold = paragraphBold,
                                        italic = paragraphItalic,
                                        underline = paragraphUnderline,
                                        fontSize = paragraphFontSize
                                    )
                                )
                            }
                            paraBuffer.setLength(0)
                        }
                        "" -> {
                            if (insideCell) {
                                // Separates paragraphs within one cell by a single newline, never
                                // two in a row.
                                if (tableBuffer.isNotEmpty() && !tableBuffer.endsWith("\n")) tableBuffer.append('\n')
                            } else {
                                if (paraRuns.isNotEmpty()) {
                                    // Emits a copy of the runs, followed by the paragraph's
                                    // pictures, and resets the empty streak.
                                    result.add(DocxBlock.Paragraph(ArrayList(paraRuns), paraAlignment, paraHeading))
                                    result.addAll(paragraphImages)
                                    paragraphImages.clear()
                                    emptyParagraphStreak = 0
                                } else if (paragraphImages.isNotEmpty()) {
                                    result.addAll(paragraphImages)
                                    paragraphImages.clear()
                                    emptyParagraphStreak = 0
                                } else if (tableInside == 0) {
                                    // Outside tables, only the first empty paragraph of a streak
                                    // emits an empty block, and none is emitted before any
                                    // content; three empty paragraphs after text yield one.
                                    if (emptyParagraphStreak == 0 && result.isNotEmpty()) {
                                        result.add(DocxBlock.Paragraph(emptyList(), "left", -1))
                                    }
                                    emptyParagraphStreak += 1
                                }
                            }
                        }
                        "" -> {
                            if (insideCell) {
                                tableCells.add(tableBuffer.toString().trim())
                                tableBuffer.setLength(0)
                                insideCell = false
                            }
                        }
                        "" -> {
                            // Rows with no cells are skipped, and only the first emitted row of
                            // each table is a header.
                            if (tableInside > 0 && tableCells.isNotEmpty()) {
                                result.add(DocxBlock.TableRow(tableCells.toList(), isHeader = emittedRows == 0))
                                emittedRows += 1
                                tableCells = ArrayList()
                            }
                        }
                        "" -> {
                            // Pictures found in cells are flushed only when the outermost table
                            // closes, so they come after all of its rows.
                            tableInside = (tableInside - 1).coerceAtLeast(0)
                            if (tableInside == 0 && tableImages.isNotEmpty()) {
                                result.addAll(tableImages)
                                tableImages.clear()
                            }
                        }
                    }
                }
            }
            eventType = parser.next()
        }
        return result
    }
}
