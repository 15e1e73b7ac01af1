/*
 * Loads a presentation package for editing and writes edits back into a copy of it. load takes the
 * slide order from presentation.xml and its relationships, gets each slide's shapes from
 * PptxSlideReader and ties each text box to the index of its p:sp element. apply changes the
 * shared slide list and item texts, forward or back. saveTo has writePackage copy the zip entry by
 * entry into a temporary file, swapping in rewritten slides, presentation.xml, its relationships
 * and content types. Only after that file replaces the output are new part names and saved texts
 * recorded on the slides, and removedParts keeps dropped slides for a later restore.
 */
package unnamed

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import androidx.compose.runtime.mutableStateListOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList

/**
 * A deck: the slide size in EMU and the slides in show order. PptxSlideReader builds one to show;
 * [load] builds one to edit (slides in presentation.xml's sldIdLst order, each knowing its part),
 * and [saveTo] writes the edits back into the package, keeping every other part as it was.
 */
class Presentation(
    val slideWidth: Long,
    val slideHeight: Long,
    slides: List<Slide>,
) {
    // Snapshot state, so the editor's list follows moves, inserts and removals.
    private val slideList = mutableStateListOf<Slide>().apply { addAll(slides) }

    // Part and relationships of each slide a save took out, so an undone removal can be written again.
    private val removedParts = HashMap<String, Pair<ByteArray, ByteArray>>()

    /**
     * Returns the live snapshot list typed as read-only, not a copy, so a caller sees later moves,
     * inserts and removals made by apply and slideAt.
     */
    fun slides(): List<Slide> = slideList

    /** Copies the slide at [index], puts the copy right after it and returns the copy. */
    fun slideAt(index: Int): Slide = slideList[index].duplicate().also { slideList.add(index + 1, it) }

    /** Does [op] ([forward]) or undoes it. */
    fun apply(op: EditOp, forward: Boolean) {
        // Each branch has an inverse: undo swaps Move's ends, and Insert and Remove trade add for
        // remove. Insert and Remove put a slide back at its index clamped to 0..size, so after
        // other edits an index past the end appends: index 7 on a 5-slide list lands at position
        // 5.
        when (op) {
            is EditOp.TextEdit -> op.slide.items()[op.index].text = if (forward) op.text else op.previous
            is EditOp.Move -> {
                // Undo swaps the ends, so a move from 1 to 3 is undone as a move from 3 to 1.
                val (from, to) = if (forward) op.from to op.to else op.to to op.from
                // Out-of-range ends make the move do nothing rather than throw. removeAt followed
                // by add puts the slide at index to of the final list: moving 0 to 2 in [A, B, C]
                // gives [B, C, A].
                if (from in slideList.indices && to in slideList.indices) slideList.add(to, slideList.removeAt(from))
            }
            is EditOp.Insert -> if (forward) slideList.add(op.index.coerceIn(0, slideList.size), op.slide) else slideList.remove(op.slide)
            is EditOp.Remove -> if (forward) slideList.remove(op.slide) else slideList.add(op.index.coerceIn(0, slideList.size), op.slide)
        }
    }

    /**
     * Writes [source] with this deck's slides to [output]: changed text boxes and new slides get
     * their slide parts written, presentation.xml's sldIdLst takes the new order, and the parts
     * of removed slides (with their notes) go. [beforeReplace] runs after the new package is
     * complete and before it replaces [output].
     */
    suspend fun saveTo(source: File, output: File, beforeReplace: suspend () -> Unit) {
        // The temporary file sits in the output's own folder, so renameTo moves it within one file
        // system.
        val directory = requireNotNull(output.absoluteFile.parentFile) { "The presentation's folder is unavailable." }
        // The leading dot hides the file, and the fixed name means each save overwrites the same
        // temporary file.
        val temp = File(directory, ".${output.name}.fylo-tmp")
        try {
            // The whole package is built on the IO dispatcher, and the source zip is closed before
            // beforeReplace runs. assigned lists the slides that got a new part name in this save.
            val assigned = withContext(Dispatchers.IO) { ZipFile(source).use { zip -> writePackage(zip, temp) } }
            // Runs with the new package complete and the output untouched; if it throws, finally
            // deletes the temporary file and the output stays as it was.
            beforeReplace()
            withContext(Dispatchers.IO) {
                // renameTo reports failure by returning false, and then the bytes are copied over
                // the output instead.
                if (!temp.renameTo(output)) temp.copyTo(output, overwrite = true)
            }
            // Slide state changes only after the output is replaced, so if a save fails, new
            // slides stay new and the next save writes them again. Clearing templatePart and
            // layoutPart leaves each such slide backed by its own part from now on.
            assigned.forEach { (slide, part) ->
                slide.partName = part
                slide.templatePart = null
                slide.layoutPart = null
            }
            // Marks every text as saved, so the next writePackage treats only later edits as
            // changed.
            slideList.forEach { slide -> slide.items().forEach { it.originalText = it.text } }
        } finally {
            // Runs on success and on failure; after a successful rename the file no longer exists
            // and delete just returns false.
            temp.delete()
        }
    }

    /**
     * Builds the edited package in target from the open source zip and returns the slides that
     * were given a new part name. Order matters: part names are chosen first, so slide bodies,
     * sldIdLst and the removal pass all use the same parts list, while presentation.xml, its
     * relationships and the content types are edited in memory and serialized last.
     */
    private fun writePackage(zip: ZipFile, target: File): List<Pair<Slide, String>> {
        // A missing part throws here, before anything is written, and saveTo lets the error
        // propagate with the output untouched.
        val presentation = readXml(zip, PRESENTATION) ?: error("The presentation part is missing.")
        val presentationRels = readXml(zip, PRESENTATION_RELS) ?: error("The presentation's relationships are missing.")
        val types = readXml(zip, CONTENT_TYPES) ?: error("The package's content types are missing.")
        // Maps entry names to new bytes; insertion order decides the order in which parts without
        // a source entry are appended.
        val replacements = LinkedHashMap<String, ByteArray>()
        // Zip paths left out of the new package.
        val removed = HashSet<String>()

        // New part numbers start above the highest slideN.xml in the source: with slide1.xml to
        // slide4.xml present, two new slides get slide5.xml and slide6.xml.
        val slideNumber = Regex("ppt/slides/slide(\\d+)\\.xml")
        var lastNumber = zip.entries().asSequence()
            .mapNotNull { slideNumber.matchEntire(it.name)?.groupValues?.get(1)?.toInt() }.maxOrNull() ?: 0
        val assigned = ArrayList<Pair<Slide, String>>()
        // A slide keeps its part name only when that part exists in the source zip. A new slide,
        // or one whose part an earlier save dropped, gets a fresh name and is listed in assigned.
        val parts = slideList.map { slide ->
            slide.partName?.takeIf { zip.getEntry(it) != null } ?: "ppt/slides/slide${++lastNumber}.xml".also { assigned += slide to it }
        }

        slideList.forEachIndexed { i, slide ->
            val isNew = parts[i] != slide.partName
            val changed = slide.items().filter { it.text != it.originalText }
            // Unchanged existing slides are not rewritten; the copy loop below carries their bytes
            // over as they are.
            if (!isNew && changed.isEmpty()) return@forEachIndexed
            // The slide XML comes from its own part, from the bytes kept when a save removed it,
            // from a copy of its template slide, or from a part built from its layout, in that
            // order of preference.
            val doc = when {
                !isNew -> readXml(zip, parts[i])
                slide.partName != null -> removedParts[slide.partName!!]?.let { builder().parse(it.first.inputStream()) }
                slide.templatePart != null -> readXml(zip, slide.templatePart!!)
                else -> layoutSlide(zip, requireNotNull(slide.layoutPart) { "A new slide has no layout." })
            } ?: error("A slide part is missing.")
            // shapeIndex counts p:sp elements in document order, the same count load used; the
            // wildcard namespace matches sp under any namespace.
            val shapes = doc.getElementsByTagNameNS("*", "sp").toElements()
            for (item in changed) {
                // A text box whose index is past the slide's shapes stops the save with an error
                // rather than editing another shape.
                val sp = shapes.getOrNull(item.shapeIndex) ?: error("A text box of slide ${i + 1} can't be found in the file.")
                writeText(sp, item.text)
            }
            replacements[parts[i]] = serialize(doc)
            if (isNew) {
                // A restored slide takes back the relationships stored with it, which had their
                // notes links removed; any other new slide gets them from newSlideRels.
                replacements[relsPath(parts[i])] = slide.partName?.let { removedParts[it] }?.second ?: serialize(newSlideRels(zip, slide))
                // Each new slide part gets its own Override in the content types, declaring it as
                // a slide part.
                types.documentElement.appendChild(types.createElementNS(TYPES_NS, "Override").apply {
                    setAttribute("PartName", "/" + parts[i])
                    setAttribute("ContentType", SLIDE_TYPE)
                })
            }
        }

        // sldIdLst in the new order: kept slides keep their sldId, new ones get the next free id and rId.
        val relations = presentationRels.getElementsByTagNameNS(RELS_NS, "Relationship").toElements()
        // Maps each relationship Id to a zip path, e.g. Target slides/slide2.xml becomes
        // ppt/slides/slide2.xml.
        val relTarget = relations.associate { it.getAttribute("Id") to partPath(it.getAttribute("Target")) }
        // A deck without sldIdLst gets one placed before sldSz; if there is no sldSz, insertBefore
        // with null appends it at the end.
        val list = presentation.getElementsByTagNameNS(P_NS, "sldIdLst").toElements().firstOrNull()
            ?: presentation.createElementNS(P_NS, "p:sldIdLst").also { list ->
                val root = presentation.documentElement
                root.insertBefore(list, root.getElementsByTagNameNS(P_NS, "sldSz").toElements().firstOrNull())
            }
        val existing = list.getElementsByTagNameNS(P_NS, "sldId").toElements()
        // Existing sldId elements keyed by the part they point at, so a kept slide reuses its own
        // element with its id and r:id.
        val byPart = existing.associateBy { relTarget[it.getAttributeNS(R_NS, "id")] }
        // New ids continue above the highest existing id and are never below 256: with ids 256 and
        // 257 the next new slide gets 258, and with none it gets 256. Non-numeric ids count as 0.
        var nextId = maxOf(255L, existing.maxOfOrNull { it.getAttribute("id").toLongOrNull() ?: 0L } ?: 0L)
        // New relationship ids follow the highest numeric rIdN, so with rId7 as highest the next
        // is rId8. Ids without that form count as 0.
        var nextRel = relations.maxOfOrNull { it.getAttribute("Id").removePrefix("rId").toIntOrNull() ?: 0 } ?: 0
        // Every sldId is detached and then reattached below in the order of parts, which is how
        // the new show order is written.
        existing.forEach { list.removeChild(it) }
        // New elements take the list's own prefix so they match the rest of the file; when the
        // list has no prefix, the prefix is empty.
        val prefix = list.prefix?.let { "$it:" }.orEmpty()
        for (part in parts) {
            val element = byPart[part] ?: presentation.createElementNS(P_NS, prefix + "sldId").also { sldId ->
                val relId = "rId${++nextRel}"
                // Pre-increment, so the first new id is nextId + 1.
                sldId.setAttribute("id", (++nextId).toString())
                sldId.setAttributeNS(R_NS, "r:id", relId)
                presentationRels.documentElement.appendChild(presentationRels.createElementNS(RELS_NS, "Relationship").apply {
                    setAttribute("Id", relId)
                    setAttribute("Type", SLIDE_REL)
                    // The target is relative to ppt/, the folder holding presentation.xml.
                    setAttribute("Target", part.removePrefix("ppt/"))
                })
            }
            list.appendChild(element)
        }

        // Slides no longer in the deck: their part, relationships, content type and notes go.
        val kept = parts.toSet()
        // Only slide relationships whose part left the deck are removed; other relationship types
        // and kept slides are skipped.
        for (relation in relations) {
            val part = relTarget[relation.getAttribute("Id")] ?: continue
            if (relation.getAttribute("Type") != SLIDE_REL || part in kept) continue
            presentationRels.documentElement.removeChild(relation)
            // Notes links are taken out of the slide's relationships before they are stored, so a
            // restored slide does not point at notes deleted here.
            val rels = readXml(zip, relsPath(part)) ?: emptyRels()
            val notesRels = rels.getElementsByTagNameNS(RELS_NS, "Relationship").toElements()
                .filter { it.getAttribute("Type").endsWith("/notesSlide") }
            val notes = notesRels.map { partPath(it.getAttribute("Target")) }
            notesRels.forEach { rels.documentElement.removeChild(it) }
            // Bytes and cleaned relationships are stored under the old part name, which a restored
            // slide still carries as partName.
            zip.getEntry(part)?.let { e -> removedParts[part] = zip.getInputStream(e).use { it.readBytes() } to serialize(rels) }
            // The notes parts and the slide part each lose their entry, their relationships part
            // and their content type Override.
            for (gone in notes + part) {
                removed += gone
                removed += relsPath(gone)
                types.getElementsByTagNameNS(TYPES_NS, "Override").toElements()
                    .filter { it.getAttribute("PartName") == "/$gone" }
                    .forEach { types.documentElement.removeChild(it) }
            }
        }

        // Serialized last so they hold every edit made above; the copy loop writes them in place
        // of their source entries.
        replacements[PRESENTATION] = serialize(presentation)
        replacements[PRESENTATION_RELS] = serialize(presentationRels)
        replacements[CONTENT_TYPES] = serialize(types)
        // Source entries are copied in their original order, with removed ones skipped and
        // replaced ones given the new bytes.
        ZipOutputStream(target.outputStream().buffered()).use { out ->
            for (entry in zip.entries()) {
                if (entry.name in removed) continue
                out.putNextEntry(ZipEntry(entry.name))
                // Taking each replacement out as it is used leaves only parts with no source
                // entry, the new slides and their relationships, for the next loop.
                replacements.remove(entry.name)?.let { out.write(it) } ?: zip.getInputStream(entry).use { it.copyTo(out) }
                out.closeEntry()
            }
            // New parts are appended after all source entries.
            for ((name, bytes) in replacements) {
                out.putNextEntry(ZipEntry(name))
                out.write(bytes)
                out.closeEntry()
            }
        }
        return assigned
    }

    /** Relationships of a new slide: a copy's are its template's but its notes; else just the layout. */
    private fun newSlideRels(zip: ZipFile, slide: Slide): Document {
        // A duplicated slide takes its template's relationships, so its layout, images and other
        // links stay, minus the notes link, which belongs to the template.
        slide.templatePart?.let { template ->
            val rels = readXml(zip, relsPath(template)) ?: emptyRels()
            rels.getElementsByTagNameNS(RELS_NS, "Relationship").toElements()
                .filter { it.getAttribute("Type").endsWith("/notesSlide") }
                .forEach { rels.documentElement.removeChild(it) }
            return rels
        }
        // A slide built from a layout links only to that layout, with a target relative to
        // ppt/slides: ppt/slideLayouts/slideLayout2.xml becomes ../slideLayouts/slideLayout2.xml.
        return emptyRels().apply {
            documentElement.appendChild(createElementNS(RELS_NS, "Relationship").apply {
                setAttribute("Id", "rId1")
                setAttribute("Type", LAYOUT_REL)
                setAttribute("Target", "../" + slide.layoutPart!!.removePrefix("ppt/"))
            })
        }
    }

    companion object {
        const val P_NS = "http://schemas.openxmlformats.org/presentationml/2006/main"
        const val A_NS = "http://schemas.openxmlformats.org/drawingml/2006/main"
        const val R_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"
        const val RELS_NS = "http://schemas.openxmlformats.org/package/2006/relationships"
        const val TYPES_NS = "http://schemas.openxmlformats.org/package/2006/content-types"
        const val SLIDE_REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/slide"
        const val LAYOUT_REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/slideLayout"
        const val SLIDE_TYPE = "application/vnd.openxmlformats-officedocument.presentationml.slide+xml"
        private const val PRESENTATION = "ppt/presentation.xml"
        private const val PRESENTATION_RELS = "ppt/_rels/presentation.xml.rels"
        private const val CONTENT_TYPES = "[Content_Types].xml"

        /** Reads [file] for editing; throws when it is no presentation or has no slides. */
        fun load(file: File): Presentation = ZipFile(file).use { zip ->
            val (width, height) = zip.getEntry(PRESENTATION)
                ?.let { e -> zip.getInputStream(e).use { PptxSlideReader.readSlideSize(it) } }
                ?: (9_144_000L to 6_858_000L)
            // When presentation.xml is missing, the fixed width and height above stand in as the
            // slide size.
            val parts = slideOrder(zip)
            require(parts.isNotEmpty()) { "This presentation has no slides." }
            // Passed to every resolveLayoutPlaceholders call, so results for a layout can be
            // shared by all slides that use it.
            val layoutCache = HashMap<String, Map<String, PptxSlideReader.Geom>>()
            val slides = parts.map { part ->
                val rels = zip.getEntry(relsPath(part))
                    ?.let { e -> zip.getInputStream(e).use { PptxSlideReader.parseRelationships(it) } } ?: emptyMap()
                val placeholders = PptxSlideReader.resolveLayoutPlaceholders(zip, rels, layoutCache)
                // The part is read into memory once and parsed twice: by PptxSlideReader for
                // shapes, and as DOM to find the p:sp indices.
                val bytes = zip.getInputStream(zip.getEntry(part)).use { it.readBytes() }
                val shapes = PptxSlideReader.parseSlideShapes(bytes.inputStream(), rels, zip, placeholders)
                // The reader keeps only shapes with text; the k-th box is the k-th such p:sp.
                val spList = builder().parse(bytes.inputStream()).getElementsByTagNameNS("*", "sp").toElements()
                // Indices of the p:sp elements that have text by hasText's rule; with p:sp 0 empty
                // and p:sp 1 and 3 holding text, withText is [1, 3].
                val withText = spList.indices.filter { hasText(spList[it]) }
                val boxes = shapes.filterIsInstance<SlideElement.TextBox>()
                // The k-th text box gets the k-th index, so in that example box 0 maps to p:sp 1.
                // When the counts differ, no index is assigned here.
                if (boxes.size == withText.size) boxes.forEachIndexed { k, box -> box.shapeIndex = withText[k] }
                // The flag is true only when there are shapes and every one has positive width and
                // height.
                Slide(shapes, shapes.isNotEmpty() && shapes.all { it.width > 0L && it.height > 0L }).also { it.partName = part }
            }
            Presentation(width, height, slides)
        }

        /** The slide parts in presentation.xml's sldIdLst order, or by number when it lists none. */
        fun slideOrder(zip: ZipFile): List<String> {
            val targets = zip.getEntry(PRESENTATION_RELS)
                ?.let { e -> zip.getInputStream(e).use { PptxSlideReader.parseRelationships(it) } } ?: emptyMap()
            // Follows each sldId's r:id through the presentation relationships and keeps only
            // targets present in the zip.
            val listed = readXml(zip, PRESENTATION)?.getElementsByTagNameNS(P_NS, "sldId")?.toElements().orEmpty()
                .mapNotNull { targets[it.getAttributeNS(R_NS, "id")] }
                .filter { zip.getEntry(it) != null }
            // With no usable sldIdLst, slides are sorted by their number, not their name, so
            // slide10.xml comes after slide2.xml.
            if (listed.isNotEmpty()) return listed
            val slidePart = Regex("ppt/slides/slide(\\d+)\\.xml")
            return zip.entries().asSequence()
                .mapNotNull { e -> slidePart.matchEntire(e.name)?.let { it.groupValues[1].toInt() to e.name } }
                .sortedBy { it.first }.map { it.second }.toList()
        }

        /** The slide layout parts of the package, by number. */
        fun layoutParts(zip: ZipFile): List<String> {
            // Sorted by number in the same way as slideOrder's fallback.
            val layoutPart = Regex("ppt/slideLayouts/slideLayout(\\d+)\\.xml")
            return zip.entries().asSequence()
                .mapNotNull { e -> layoutPart.matchEntire(e.name)?.let { it.groupValues[1].toInt() to e.name } }
                .sortedBy { it.first }.map { it.second }.toList()
        }

        /** A new, unsaved slide made from the layout part [layoutPart] of [file]: one empty box a placeholder. */
        fun slideFromLayout(file: File, layoutPart: String): Slide = ZipFile(file).use { zip ->
            val boxes = placeholders(readXml(zip, layoutPart) ?: error("The layout is missing."))
                .mapIndexed { i, _ -> SlideElement.TextBox(0L, 0L, 0L, 0L, emptyList()).also { it.shapeIndex = i } }
            // The boxes are empty and zero-sized, with shapeIndex 0, 1, 2 in placeholder order,
            // the same p:sp order layoutSlide writes, so writePackage finds each box's shape.
            Slide(boxes, false).also { it.layoutPart = layoutPart }
        }

        /** The layout's placeholders a new slide takes (date, footer and slide number stay on the layout). */
        private fun placeholders(layout: Document): List<Element> =
            layout.getElementsByTagNameNS(P_NS, "sp").toElements().filter { sp ->
                val ph = sp.getElementsByTagNameNS(P_NS, "ph").toElements().firstOrNull() ?: return@filter false
                // Shapes without a p:ph are skipped; of the placeholders, only the date, footer
                // and slide number types are left out.
                ph.getAttribute("type") !in setOf("dt", "ftr", "sldNum")
            }

        /** A slide part holding the layout's placeholders, with no geometry or text of their own. */
        private fun layoutSlide(zip: ZipFile, layoutPart: String): Document {
            val layout = readXml(zip, layoutPart) ?: error("The layout is missing.")
            // Builds the part from scratch: p:sld with cSld, spTree and its group properties, a
            // copy of each placeholder shape, then clrMapOvr.
            val doc = builder().newDocument()
            val root = doc.createElementNS(P_NS, "p:sld")
            root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:a", A_NS)
            root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:r", R_NS)
            doc.appendChild(root)
            val tree = doc.createElementNS(P_NS, "p:spTree")
            root.appendChild(doc.createElementNS(P_NS, "p:cSld")).appendChild(tree)
            val group = tree.appendChild(doc.createElementNS(P_NS, "p:nvGrpSpPr"))
            group.appendChild(doc.createElementNS(P_NS, "p:cNvPr").apply { setAttribute("id", "1"); setAttribute("name", "") })
            group.appendChild(doc.createElementNS(P_NS, "p:cNvGrpSpPr"))
            group.appendChild(doc.createElementNS(P_NS, "p:nvPr"))
            tree.appendChild(doc.createElementNS(P_NS, "p:grpSpPr"))
            for (placeholder in placeholders(layout)) {
                // importNode deep-copies the layout shape into this document and keeps its p:ph,
                // so the copy stays tied to the layout placeholder.
                val sp = doc.importNode(placeholder, true) as Element
                // spPr is emptied rather than removed, so the shape has no geometry of its own.
                sp.childElements().filter { it.localName == "spPr" }.forEach { spPr -> spPr.childElements().forEach { spPr.removeChild(it) } }
                // A shape without txBody gets one with an empty bodyPr and lstStyle, so writeText
                // always finds a text body.
                val body = sp.childElements().firstOrNull { it.localName == "txBody" }
                    ?: sp.appendChild(doc.createElementNS(P_NS, "p:txBody")).also {
                        it.appendChild(doc.createElementNS(A_NS, "a:bodyPr"))
                        it.appendChild(doc.createElementNS(A_NS, "a:lstStyle"))
                    } as Element
                // The layout's own paragraphs are dropped and one empty a:p is added in their
                // place.
                body.childElements().filter { it.localName == "p" }.forEach { body.removeChild(it) }
                body.appendChild(doc.createElementNS(A_NS, "a:p"))
                tree.appendChild(sp)
            }
            // masterClrMapping makes the slide use the master's colour mapping.
            root.appendChild(doc.createElementNS(P_NS, "p:clrMapOvr")).appendChild(doc.createElementNS(A_NS, "a:masterClrMapping"))
            return doc
        }

        /** PptxSlideReader's rule for a shape with text: some a:r holds a non-empty a:t. */
        private fun hasText(sp: Element): Boolean = sp.getElementsByTagNameNS("*", "r").toElements().any { r ->
            r.childElements().any { it.localName == "t" && it.textContent.isNotEmpty() }
        }

        /**
         * Puts [text] in the shape's txBody, a paragraph a line. Each paragraph takes the paragraph
         * and run properties of the original paragraph at its place (the last one past the end).
         */
        private fun writeText(sp: Element, text: String) {
            val doc = sp.ownerDocument
            val body = sp.childElements().firstOrNull { it.localName == "txBody" } ?: error("A text box has no text body.")
            val paragraphs = body.childElements().filter { it.localName == "p" }
            // Models are the paragraphs that contain runs. If none do, every paragraph serves as a
            // model, and with no paragraphs at all model is null and only bare a:p elements are
            // written.
            val models = paragraphs.filter { p -> p.childElements().any { it.localName == "r" } }.ifEmpty { paragraphs }
            // The first rPr found in any run is the fallback for lines whose model paragraph has
            // no rPr of its own.
            val firstRunProps = paragraphs.flatMap { p -> p.childElements().filter { it.localName == "r" } }
                .firstNotNullOfOrNull { r -> r.childElements().firstOrNull { it.localName == "rPr" } }
            // The new paragraphs reuse the prefix of the first existing paragraph, or a when the
            // body had none.
            val prefix = paragraphs.firstOrNull()?.prefix ?: "a"
            // The originals are removed only after the models and run properties are taken from
            // them; the pPr and rPr copies are cloned from these detached elements.
            paragraphs.forEach { body.removeChild(it) }
            // Example: with two model paragraphs and the text "x\ny\nz", the third line reuses the
            // second model's pPr and rPr.
            text.split('\n').forEachIndexed { i, line ->
                val model = models.getOrNull(i) ?: models.lastOrNull()
                val modelChild = { name: String -> model?.childElements()?.firstOrNull { it.localName == name } }
                val p = doc.createElementNS(A_NS, "$prefix:p")
                modelChild("pPr")?.let { p.appendChild(it.cloneNode(true)) }
                // An empty line gives a paragraph with no run, holding only the pPr and endParaRPr
                // copies.
                if (line.isNotEmpty()) {
                    val r = p.appendChild(doc.createElementNS(A_NS, "$prefix:r"))
                    val runProps = model?.childElements()?.firstOrNull { it.localName == "r" }
                        ?.childElements()?.firstOrNull { it.localName == "rPr" } ?: firstRunProps
                    runProps?.let { r.appendChild(it.cloneNode(true)) }
                    r.appendChild(doc.createElementNS(A_NS, "$prefix:t")).textContent = line
                }
                // endParaRPr goes after the run, at the end of the paragraph.
                modelChild("endParaRPr")?.let { p.appendChild(it.cloneNode(true)) }
                body.appendChild(p)
            }
        }

        /** "ppt/slides/slide2.xml" → "ppt/slides/_rels/slide2.xml.rels". */
        fun relsPath(part: String): String =
            part.substringBeforeLast('/') + "/_rels/" + part.substringAfterLast('/') + ".rels"

        /** A relationship target as a zip path, by PptxSlideReader.parseRelationships' rule. */
        private fun partPath(target: String): String = "ppt/" + target.removePrefix("../").removePrefix("/")

        private fun builder() = XmlElements.documentBuilder()

        /**
         * Returns null when the entry is absent; a part that fails to parse throws from the
         * parser.
         */
        private fun readXml(zip: ZipFile, path: String): Document? =
            zip.getEntry(path)?.let { e -> zip.getInputStream(e).use { builder().parse(it) } }

        private fun emptyRels(): Document = builder().newDocument().apply {
            appendChild(createElementNS(RELS_NS, "Relationships"))
        }

        /**
         * A fresh identity transformer writes the document as UTF-8 bytes for the zip.
         */
        private fun serialize(doc: Document): ByteArray {
            doc.xmlStandalone = true
            val out = ByteArrayOutputStream()
            TransformerFactory.newInstance().newTransformer().apply {
                setOutputProperty(OutputKeys.ENCODING, "UTF-8")
            }.transform(DOMSource(doc), StreamResult(out))
            return out.toByteArray()
        }

        /**
         * Nodes other than elements, such as text and comments, are skipped.
         */
        private fun NodeList.toElements(): List<Element> = (0 until length).mapNotNull { item(it) as? Element }

        private fun Element.childElements(): List<Element> = childNodes.toElements()
    }
}
