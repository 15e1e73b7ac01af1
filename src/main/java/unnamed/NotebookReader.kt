/*
 * Streams a Jupyter notebook from a file path or content URI into a Notebook model without loading
 * the whole JSON at once. Bytes flow from the raw stream through a byte counter, a 64 KiB buffer
 * and a UTF-8 JsonReader. The top-level keys `cells`, `worksheets` and `metadata` are dispatched
 * to readCells, readWorksheets and readKernelInfo. Each cell goes through readCell, and its
 * outputs through readOutputs, readOutput, readMimeData and bundleToOutput. Decoded images are
 * written into a per-instance cache directory, which deleteCacheDir and purgeOldCache remove.
 * Failures become NotebookException with an ErrorKind, and cells read before a mid-stream error
 * are returned flagged as truncated.
 */
package unnamed

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.util.JsonReader
import android.util.JsonToken
import android.util.MalformedJsonException
import java.io.BufferedInputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Reads a .ipynb into a [Notebook] with a streaming `JsonReader`, capping the number
 * of cells, outputs and characters that are kept.
 */
class NotebookReader(context: Context) {

    private val appContext = context.applicationContext
    /**
     * Each instance gets its own random subdirectory under `notebook-view`, which purgeOldCache
     * scans and deleteCacheDir removes; it is only created when the first image is written.
     */
    private val cacheDir = File(File(appContext.cacheDir, "notebook-view"), UUID.randomUUID().toString())
    /**
     * The character count and cell cap are reset by each `read`; the image count is not, so image
     * file names stay unique across every `read` call on this instance.
     */
    private var charCount = 0L
    private var imageCount = 0
    /**
     * Set by readCells when a cap is hit. readCells then returns while the reader is still inside
     * the cells array, so every enclosing loop checks this flag and skips its own
     * endArray/endObject calls.
     */
    private var cellLimitReached = false

    /** Reads a notebook from a file path or a content URI string. */
    suspend fun read(path: String, onProgress: (Float) -> Unit): Notebook {
        // fileLength yields -1 when the size is unknown. -1 passes both checks below, and the
        // progress lambda then never reports because `totalBytes > 0` fails.
        val totalBytes = fileLength(path)
        // MAX_FILE_BYTES is 209,715,200 bytes, that is 200 × 1024 × 1024.
        if (totalBytes > MAX_FILE_BYTES) throw NotebookException(ErrorKind.TOO_LARGE)
        if (totalBytes == 0L) throw NotebookException(ErrorKind.NOT_A_NOTEBOOK)
        charCount = 0L
        cellLimitReached = false
        val rawStream = try {
            // Content URIs are opened through the content resolver; any other string is treated as
            // a plain file path.
            if (SafDocumentStore(appContext).isContentUri(path)) {
                appContext.contentResolver.openInputStream(Uri.parse(path))
                    ?: throw NotebookException(ErrorKind.UNREADABLE)
            } else {
                FileInputStream(File(path))
            }
        } catch (e: FileNotFoundException) {
            // A missing file or a denied permission maps to UNREADABLE, and the cause is kept.
            throw NotebookException(ErrorKind.UNREADABLE, e)
        } catch (e: SecurityException) {
            throw NotebookException(ErrorKind.UNREADABLE, e)
        }

        // The counter sits beneath the buffer, so bytesRead counts bytes pulled into the 64 KiB
        // buffer rather than bytes parsed. Progress can therefore run ahead of the parser by up to
        // one buffer.
        val counter = CountingInputStream(rawStream)
        // Starts at -1 so that the first computed percent, even 0, differs from it and is
        // reported.
        var lastReportedPercent = -1
        val reportBytesProgress = {
            if (totalBytes > 0) {
                // Example: 50,000 bytes read of 200,000 gives 5,000,000 / 200,000 = 25, so
                // onProgress(0.25) is called. coerceIn keeps the value in range if more bytes
                // arrive than the size reported earlier.
                val percent = (counter.bytesRead * 100 / totalBytes)
                    .toInt().coerceIn(0, 100)
                // Only a change of whole percent triggers a callback, so there are at most 101
                // calls per read.
                if (percent != lastReportedPercent) {
                    lastReportedPercent = percent
                    onProgress(percent / 100f)
                }
            }
        }

        val cells = mutableListOf<NotebookCell>()
        val meta = NotebookMeta()
        var truncated = false

        try {
            val buffered = BufferedInputStream(counter, 65536)
            // Skipping the UTF-8 byte order mark here means the first character the JsonReader
            // sees is the opening brace.
            skipUtf8Bom(buffered)
            val reader = JsonReader(InputStreamReader(buffered, Charsets.UTF_8))
            reader.use {
                // Lenient mode lets JsonReader accept non-strict JSON, such as NaN number literals
                // or unquoted names, instead of throwing.
                reader.isLenient = true
                if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                    throw NotebookException(ErrorKind.NOT_A_NOTEBOOK)
                }
                reader.beginObject()
                // Keys may arrive in any order. Once a cap is hit the loop ends without consuming
                // the rest, and `use` closes the reader.
                while (!cellLimitReached && reader.hasNext()) {
                    when (reader.nextName()) {
                        "cells" -> readCells(reader, cells, meta, reportBytesProgress)
                        "worksheets" -> readWorksheets(reader, cells, meta, reportBytesProgress)
                        "metadata" -> readKernelInfo(reader, meta)
                        else -> reader.skipValue()
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation and this class's own exceptions are rethrown unchanged, so that the
            // generic Exception branch below cannot turn them into a partial result.
            throw e
        } catch (e: NotebookException) {
            throw e
        } catch (e: OutOfMemoryError) {
            // Clearing the list releases the cells already parsed before TOO_LARGE is thrown.
            cells.clear()
            throw NotebookException(ErrorKind.TOO_LARGE)
        } catch (e: Exception) {
            // An error before any cell was kept is a failure. Malformed JSON or an early EOF means
            // NOT_A_NOTEBOOK, other I/O errors mean UNREADABLE, and anything else, such as an
            // IllegalStateException from an unexpected token, means NOT_A_NOTEBOOK.
            if (cells.isEmpty()) {
                val kind = when (e) {
                    is IOException -> {
                        if (e is MalformedJsonException || e is EOFException)
                            ErrorKind.NOT_A_NOTEBOOK else ErrorKind.UNREADABLE
                    }
                    else -> ErrorKind.NOT_A_NOTEBOOK
                }
                throw NotebookException(kind, e)
            }
            // Once at least one cell exists, the error ends parsing and the cells read so far are
            // returned marked truncated.
            truncated = true
        } finally {
            // Closing the counter closes the raw stream even when the JsonReader was never built;
            // any error from closing is ignored.
            runCatching { counter.close() }
        }

        // An empty result is still accepted when a `cells` array was present, because hasCells is
        // only set once readCells finds an actual array.
        if (cells.isEmpty() && !meta.hasCells) throw NotebookException(ErrorKind.NOT_A_NOTEBOOK)
        // A blank display name becomes null. The language prefers the metadata value over the
        // first cell-level `language` and is lowercased.
        return Notebook(
            displayName = meta.displayName?.takeIf { it.isNotBlank() },
            languageName = (meta.languageName ?: meta.cellLanguage)?.lowercase(),
            cells = cells,
            truncated = truncated || cellLimitReached
        )
    }

    /**
     * Returns -1 when the provider gives no descriptor, reports an unknown length, or anything
     * throws. File.length returns 0 for a missing path, so a missing file reaches the zero-length
     * check in read.
     */
    private fun fileLength(path: String): Long = try {
        if (SafDocumentStore(appContext).isContentUri(path)) {
            appContext.contentResolver.openAssetFileDescriptor(Uri.parse(path), "r")
                ?.use { it.length } ?: -1L
        } else File(path).length()
    } catch (_: Throwable) {
        -1L
    }

    private fun skipUtf8Bom(stream: BufferedInputStream) {
        // mark(3) lets reset rewind over the three probe bytes. If the stream is shorter, read
        // returns -1, the match fails, and reset restores the position.
        stream.mark(3)
        val b0 = stream.read(); val b1 = stream.read(); val b2 = stream.read()
        if (!(b0 == 0xEF && b1 == 0xBB && b2 == 0xBF)) stream.reset()
    }

    /** Book-keeping gathered from the notebook object as it streams past. */
    private class NotebookMeta {
        /**
         * Set from kernelspec.display_name; a later value replaces an earlier one.
         */
        var displayName: String? = null
        /**
         * language_info.name overwrites this, while kernelspec.language only fills it when it is
         * still null, so language_info wins in either key order.
         */
        var languageName: String? = null
        /**
         * Set from the first non-null cell-level `language`. It is used only when the metadata
         * gives no language.
         */
        var cellLanguage: String? = null
        /**
         * True once a `cells` array was entered, even if it held no usable cells.
         */
        var hasCells: Boolean = false
    }

    // ---- streaming readers ----

    /** Counts bytes as they're consumed, so progress can follow the stream's cursor. */
    private class CountingInputStream(source: InputStream) : FilterInputStream(source) {
        /**
         * Read by the progress lambda; it is updated only on the reading thread.
         */
        @Volatile var bytesRead = 0L

        /**
         * The -1 returned at end of stream is not counted.
         */
        override fun read(): Int = super.read().also {
            if (it >= 0) bytesRead++
        }

        /**
         * FilterInputStream.read(ByteArray) delegates to this overload, so bulk reads by the
         * buffer are counted here too.
         */
        override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
            super.read(buffer, offset, length).also {
                if (it > 0) bytesRead += it
            }

        /**
         * Adds the count skip actually reports, which can be less than n.
         */
        override fun skip(n: Long): Long = super.skip(n).also { bytesRead += it }
    }

    /**
     * Reads a `cells` array cell by cell, stopping early once the cell or character
     * cap is reached.
     */
    private suspend fun readCells(
        reader: JsonReader,
        cells: MutableList<NotebookCell>,
        meta: NotebookMeta,
        progress: () -> Unit
    ) {
        // A non-array value is skipped and does not set hasCells.
        if (reader.peek() != JsonToken.BEGIN_ARRAY) {
            reader.skipValue()
            return
        }
        meta.hasCells = true
        reader.beginArray()
        while (reader.hasNext()) {
            // Checked once per cell so that a long parse stops promptly. The CancellationException
            // it throws is rethrown unchanged by read.
            currentCoroutineContext().ensureActive()
            // The caps are checked before each cell, so charCount can exceed MAX_CHARS by one
            // cell's source and outputs. Returning here leaves the reader inside the array without
            // calling endArray.
            if (cells.size >= MAX_CELLS || charCount >= MAX_CHARS) {
                cellLimitReached = true
                return
            }
            // Null results, such as blank cells of unknown type, are dropped but still consumed
            // from the stream.
            readCell(reader, meta)?.let(cells::add)
            progress()
        }
        reader.endArray()
    }

    /** Walks `worksheets`, collecting each one's cells. */
    private suspend fun readWorksheets(
        reader: JsonReader,
        cells: MutableList<NotebookCell>,
        meta: NotebookMeta,
        progress: () -> Unit
    ) {
        if (reader.peek() != JsonToken.BEGIN_ARRAY) {
            reader.skipValue()
            return
        }
        reader.beginArray()
        while (!cellLimitReached && reader.hasNext()) {
            // Non-object worksheet entries are skipped so that the loop stays aligned with the
            // array.
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                continue
            }
            reader.beginObject()
            while (!cellLimitReached && reader.hasNext()) {
                if (reader.nextName() == "cells") readCells(reader, cells, meta, progress)
                else reader.skipValue()
            }
            // After a cap the reader sits inside a nested cells array, so closing the object or
            // array here would throw.
            if (!cellLimitReached) reader.endObject()
        }
        if (!cellLimitReached) reader.endArray()
    }

    /** Reads the kernel name and language from the notebook metadata, skipping the rest. */
    private fun readKernelInfo(reader: JsonReader, meta: NotebookMeta) {
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            reader.skipValue()
            return
        }
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "kernelspec" -> {
                    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                        reader.skipValue()
                        // This continue moves on to the next metadata key, after the non-object
                        // kernelspec value has been skipped.
                        continue
                    }
                    reader.beginObject()
                    while (reader.hasNext()) {
                        when (reader.nextName()) {
                            "display_name" -> meta.displayName = reader.readStringOrNull()
                            "language" -> reader.readStringOrNull()
                                ?.also { if (meta.languageName == null) meta.languageName = it }
                            else -> reader.skipValue()
                        }
                    }
                    reader.endObject()
                }
                "language_info" -> {
                    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                        reader.skipValue()
                        continue
                    }
                    reader.beginObject()
                    while (reader.hasNext()) {
                        if (reader.nextName() == "name") {
                            // A null or non-string name keeps any earlier language rather than
                            // clearing it.
                            meta.languageName = reader.readStringOrNull() ?: meta.languageName
                        } else reader.skipValue()
                    }
                    reader.endObject()
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()
    }

    /**
     * Reads one cell object into a renderable [NotebookCell], or returns null for a
     * blank cell of unknown type. `source` and `input` both append to the same text.
     */
    private fun readCell(reader: JsonReader, meta: NotebookMeta): NotebookCell? {
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            reader.skipValue()
            return null
        }
        var type: String? = null
        val text = StringBuilder()
        var truncated = false
        var count: Int? = null
        var outputs: List<OutputItem> = emptyList()
        // Used only for old-format `heading` cells. A missing or null level gives 1, and values
        // are clamped, so 9 becomes 6 and 0 becomes 1.
        var headingLevel = 1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "cell_type" -> type = reader.readStringOrNull()
                "source", "input" -> if (readTextInto(reader, text, MAX_SOURCE_CHARS)) {
                    truncated = true
                }
                "execution_count", "prompt_number" -> count = reader.readIntOrNull()
                "level" -> headingLevel = (reader.readIntOrNull() ?: 1).coerceIn(1, 6)
                "language" -> reader.readStringOrNull()?.let { if (meta.cellLanguage == null) meta.cellLanguage = it }
                "outputs" -> outputs = readOutputs(reader)
                else -> reader.skipValue()
            }
        }
        reader.endObject()

        // Only source text is counted here. Output text is added separately in readOutput and
        // bundleToOutput.
        charCount += text.length
        val source = text.toString()
        return when (type) {
            "code" -> NotebookCell.CodeCellData(
                source = source.trimEnd('\n'),
                executionCount = count,
                outputs = outputs,
                sourceTruncated = truncated
            )
            "markdown" -> NotebookCell.MarkdownCellData(markdownToBlocks(source))
            "heading" -> NotebookCell.MarkdownCellData(
                listOf(Block.Heading(headingLevel, source.trim()))
            )
            "raw" -> NotebookCell.RawCellData(source.trimEnd('\n'), truncated)
            else -> {
                // A missing or unrecognised cell_type with non-blank text is kept as a raw cell,
                // and a blank one is dropped.
                if (source.isBlank()) null else NotebookCell.RawCellData(source.trimEnd('\n'), truncated)
            }
        }
    }

    /** Everything nbformat offers for one output, gathered while its MIME map streams. */
    private class CellOutputBundle {
        var plain: String? = null
        var plainTruncated = false
        var markdown: String? = null
        var html: String? = null
        var latex: String? = null
        var javascript = false
        /**
         * Filled by the first image entry, either with an image or an unavailable message.
         * bundleToOutput returns it ahead of every text form.
         */
        var result: OutputItem? = null
    }

    private fun readOutputs(reader: JsonReader): List<OutputItem> {
        if (reader.peek() != JsonToken.BEGIN_ARRAY) {
            reader.skipValue()
            return emptyList()
        }
        val outputs = mutableListOf<OutputItem>()
        reader.beginArray()
        while (reader.hasNext()) {
            // Outputs beyond MAX_OUTPUTS are still skipped one by one so that the reader reaches
            // the end of the array.
            if (outputs.size >= MAX_OUTPUTS) {
                reader.skipValue()
                continue
            }
            readOutput(reader)?.let(outputs::add)
        }
        reader.endArray()
        return outputs
    }

    private fun readOutput(reader: JsonReader): OutputItem? {
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            reader.skipValue()
            return null
        }
        // A missing output_type leaves this empty, which falls through to bundleToOutput.
        var outputType = ""
        var streamName: String? = null
        val bundle = CellOutputBundle()
        var traceback: StringBuilder? = null
        var tracebackTruncated = false
        var ename: String? = null
        var evalue: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (val name = reader.nextName()) {
                "output_type" -> outputType = reader.readStringOrNull().orEmpty()
                "name", "stream" -> streamName = reader.readStringOrNull()
                "data" -> if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject()
                    while (reader.hasNext()) readMimeData(reader, reader.nextName(), bundle)
                    reader.endObject()
                } else reader.skipValue()
                "traceback" -> tracebackTruncated =
                    readTextInto(reader, StringBuilder().also { traceback = it }, MAX_OUTPUT_TEXT, "\n")
                "ename" -> ename = reader.readStringOrNull()
                "evalue" -> evalue = reader.readStringOrNull()
                else -> readMimeData(reader, name, bundle)
            }
        }
        reader.endObject()

        return when (outputType) {
            "stream" -> {
                // Stream text comes from the `text` entry filed as plain text. An absent or empty
                // result makes the whole output null.
                val text = cleanPlain(bundle.plain ?: return null)?.takeIf { it.isNotEmpty() } ?: return null
                charCount += text.length
                // Any stream name other than `stderr`, including a missing one, is shown as normal
                // output.
                val stream = if (streamName == "stderr") {
                    OutputItem.StreamKind.STDERR
                } else {
                    OutputItem.StreamKind.NORMAL
                }
                OutputItem.TextOutput(text, stream, bundle.plainTruncated)
            }
            "error", "pyerr" -> {
                // A non-blank cleaned traceback is preferred. Otherwise ename and evalue are
                // joined, so "ValueError" and "bad" give "ValueError: bad".
                val text = traceback?.let { cleanPlain(it.toString()) }
                    ?.takeIf(String::isNotBlank)
                    ?: listOf(ename, evalue).joinToString(": ")
                if (text.isBlank()) null else {
                    charCount += text.length
                    OutputItem.TextOutput(text, OutputItem.StreamKind.ERROR, tracebackTruncated)
                }
            }
            else -> bundleToOutput(bundle)
        }
    }

    /** Picks the richest renderable form from everything the MIME map offered. */
    private fun bundleToOutput(bundle: CellOutputBundle): OutputItem? {
        // Priority order: image or image message, then markdown, plain text, HTML, LaTeX, and
        // finally an interactive placeholder. An output holding both text/plain and text/html
        // therefore shows the plain text.
        bundle.result?.let { return it }
        bundle.markdown?.takeIf { it.isNotBlank() }?.let { md ->
            charCount += md.length
            return OutputItem.LinesOutput(markdownToBlocks(md))
        }
        bundle.plain?.let { raw ->
            cleanPlain(raw)?.takeIf { it.isNotEmpty() }?.let { text ->
                charCount += text.length
                return OutputItem.TextOutput(text, OutputItem.StreamKind.NORMAL, bundle.plainTruncated)
            }
        }
        bundle.html?.let { raw ->
            cleanHtml(raw)?.takeIf { it.isNotBlank() }?.let { text ->
                val shown = text.take(MAX_OUTPUT_TEXT)
                charCount += shown.length
                return OutputItem.TextOutput(shown, OutputItem.StreamKind.NORMAL, shown.length < text.length)
            }
        }
        bundle.latex?.takeIf { it.isNotBlank() }?.let { tex ->
            charCount += tex.length
            return OutputItem.TextOutput(tex.trim(), OutputItem.StreamKind.NORMAL, false)
        }
        // Reached when the HTML was present but cleaned to blank, or when script or vendor
        // payloads were present with no text form.
        if (bundle.javascript || bundle.html != null) {
            return OutputItem.MessageOutput(OutputItem.MessageKind.INTERACTIVE)
        }
        return null
    }

    /**
     * Files one output's `data` entry into [bundle] by MIME type. Images are decoded
     * and written to the cache; text values are read up to a cap.
     */
    private fun readMimeData(reader: JsonReader, mime: String, bundle: CellOutputBundle) {
        // Matching is case-insensitive. Short names like `png` and `text` cover older outputs that
        // store entries on the output object itself.
        when (mime.lowercase()) {
            "image/png", "png" -> readImageOutput(reader, bundle, "png")
            "image/jpeg", "jpeg", "image/jpg", "jpg" -> readImageOutput(reader, bundle, "jpg")
            "image/gif", "gif" -> readImageOutput(reader, bundle, "gif")
            "image/webp", "webp" -> readImageOutput(reader, bundle, "webp")
            "image/bmp", "bmp" -> readImageOutput(reader, bundle, "bmp")
            "text/plain", "text" -> {
                val text = StringBuilder()
                // A second text/plain entry replaces both the text and its truncation flag.
                bundle.plainTruncated = readTextInto(reader, text, MAX_OUTPUT_TEXT)
                bundle.plain = text.toString()
            }
            "text/html", "html" -> bundle.html = readCapped(reader, MAX_OUTPUT_TEXT * 10)
            "text/markdown" -> bundle.markdown = readCapped(reader, MAX_OUTPUT_TEXT)
            "text/latex", "latex" -> bundle.latex = readCapped(reader, MAX_OUTPUT_TEXT)
            "javascript", "text/javascript", "application/javascript" -> {
                bundle.javascript = true
                reader.skipValue()
            }
            else -> {
                // Unknown types are skipped; vendor payloads such as widgets count as interactive.
                if (mime.startsWith("application/vnd.")) bundle.javascript = true
                reader.skipValue()
            }
        }
    }

    /** Reads a capped text value, discarding anything past the cap. */
    private fun readCapped(reader: JsonReader, limit: Int): String =
        StringBuilder().also { readTextInto(reader, it, limit) }.toString()

    private fun readImageOutput(reader: JsonReader, bundle: CellOutputBundle, extension: String) {
        // Only the first image of an output is kept. imageCount is never reset and only grows when
        // a file is written, so the MAX_IMAGES limit spans every read on this instance.
        if (bundle.result != null || imageCount >= MAX_IMAGES) {
            reader.skipValue()
            return
        }
        // Array-form data is read up to one character past the limit. This is enough for the
        // length check below to detect oversized data without buffering all of it; a plain string
        // value is read whole.
        val cap = MAX_IMAGE_BASE64_CHARS + 1
        val base64 = when (reader.peek()) {
            JsonToken.STRING -> reader.nextString()
            JsonToken.BEGIN_ARRAY -> StringBuilder().also { readTextInto(reader, it, cap) }.toString()
            else -> {
                reader.skipValue()
                return
            }
        }
        // Data over 8,000,000 base64 characters, about 6,000,000 decoded bytes, is not decoded.
        if (base64.length > MAX_IMAGE_BASE64_CHARS) {
            bundle.result = OutputItem.MessageOutput(OutputItem.MessageKind.IMAGE_UNAVAILABLE)
            return
        }
        bundle.result = runCatching {
            // Base64.DEFAULT tolerates the line breaks that notebooks often embed in image data.
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            // inJustDecodeBounds reads only the header dimensions without allocating pixels, which
            // is enough to check that the bytes form a supported image.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return@runCatching OutputItem.MessageOutput(OutputItem.MessageKind.IMAGE_UNAVAILABLE)
            }
            cacheDir.mkdirs()
            // The counter is used and then incremented, so the first file is image-0.png and the
            // next image-1.<ext>.
            val file = File(cacheDir, "image-${imageCount++}.$extension")
            file.writeBytes(bytes)
            OutputItem.ImageOutput(file, bounds.outWidth, bounds.outHeight)
        }.getOrElse { OutputItem.MessageOutput(OutputItem.MessageKind.IMAGE_UNAVAILABLE) }
    }

    /**
     * Appends a text-bearing value to [out] while streaming — a string, or an array
     * of strings. Array elements are joined with [arraySeparator] (nothing by default),
     * which also reassembles base64 image data split across lines.
     * Returns whether the value was cut at [limit].
     */
    private fun readTextInto(
        reader: JsonReader,
        out: StringBuilder,
        limit: Int,
        arraySeparator: String = ""
    ): Boolean {
        var truncated = false
        when (reader.peek()) {
            JsonToken.STRING -> truncated = out.appendLimited(limit, reader.nextString())
            JsonToken.BEGIN_ARRAY -> {
                var notFirst = false
                reader.beginArray()
                while (reader.hasNext()) {
                    // Once full, remaining elements are still skipped one by one so that endArray
                    // finds the array's end.
                    if (out.length >= limit) {
                        truncated = true
                        reader.skipValue()
                        continue
                    }
                    if (reader.peek() == JsonToken.STRING) {
                        // The separator goes only between string elements, so the traceback ["a",
                        // "b"] becomes "a\nb".
                        if (notFirst && arraySeparator.isNotEmpty()) {
                            if (out.appendLimited(limit, arraySeparator)) truncated = true
                        }
                        if (out.appendLimited(limit, reader.nextString())) truncated = true
                        notFirst = true
                    } else reader.skipValue()
                }
                reader.endArray()
            }
            // Numbers, booleans and nulls contribute no text and are never reported as truncated.
            JsonToken.NUMBER, JsonToken.BOOLEAN -> reader.skipValue()
            JsonToken.NULL -> reader.nextNull()
            else -> reader.skipValue()
        }
        return truncated
    }

    /** Appends [value], keeping at most [limit] characters overall; returns whether anything was cut. */
    private fun StringBuilder.appendLimited(limit: Int, value: String): Boolean {
        if (value.isEmpty()) return false
        // Example: limit 10, current length 8, value "abcd": room is 2, "ab" is appended, and true
        // is returned.
        val room = limit - length
        // A non-empty value with no room left counts as truncated, while an empty value never
        // does.
        if (room <= 0) return true
        return if (value.length > room) {
            append(value, 0, room)
            true
        } else {
            append(value)
            false
        }
    }

    private fun JsonReader.readStringOrNull(): String? = when (peek()) {
        JsonToken.STRING -> nextString()
        // Numbers are returned as their literal text, so 3 becomes "3".
        JsonToken.NUMBER -> nextString()
        JsonToken.NULL -> { nextNull(); null }
        else -> { skipValue(); null }
    }

    private fun JsonReader.readIntOrNull(): Int? = when (peek()) {
        // Numeric tokens parse through Double, so 3.0 gives 3. String tokens must be whole
        // integers, so " 4 " gives 4 and "4.5" gives null.
        JsonToken.NUMBER -> nextString().toDoubleOrNull()?.toInt()
        JsonToken.STRING -> nextString().trim().toIntOrNull()
        JsonToken.NULL -> { nextNull(); null }
        else -> { skipValue(); null }
    }

    /**
     * Removes this instance's image files, which ImageOutput items already returned point into.
     * Failures are ignored.
     */
    fun deleteCacheDir() {
        runCatching { cacheDir.deleteRecursively() }
    }

    companion object {
        /**
         * 200 MiB, checked against the reported size before any bytes are read.
         */
        private const val MAX_FILE_BYTES = 209_715_200L
        private const val MAX_CELLS = 20_000
        /**
         * A soft cap on source and output characters. It is checked only between cells, so it can
         * be exceeded by one cell.
         */
        private const val MAX_CHARS = 4_000_000L
        private const val MAX_OUTPUTS = 200
        private const val MAX_SOURCE_CHARS = 100_000
        private const val MAX_OUTPUT_TEXT = 20_000
        private const val MAX_IMAGES = 400
        private const val MAX_IMAGE_BASE64_CHARS = 8_000_000

        /** Deletes notebook caches last modified before [olderThan]. */
        fun purgeOldCache(context: Context, olderThan: Long) {
            // Compares each instance directory's own modification time with olderThan in epoch
            // milliseconds; errors, and a missing root that makes listFiles return null, are
            // ignored.
            runCatching {
                File(context.cacheDir, "notebook-view").listFiles()?.forEach { dir ->
                    if (dir.lastModified() < olderThan) dir.deleteRecursively()
                }
            }
        }
    }
}
