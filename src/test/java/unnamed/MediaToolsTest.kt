/*
 * Exercises the media tools' engine functions under Robolectric with native graphics. Most tests
 * first build an input in the app's cache directory with a small helper: a two-colour PNG, or a
 * hand-built ID3v2.3 file. They then call one engine function with file URIs. The output is
 * checked byte by byte against the BMP, ICO, WAV, JPEG, WebP or ID3 layout, or decoded again.
 * ImageTools calls return a Result, so failures are asserted with isFailure and successes
 * unwrapped with getOrThrow. The batch rename test registers the nested FolderDocuments provider,
 * which lists and renames files in the same cache folder the test fills.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes Bitmap.compress and BitmapFactory write and read real encoded files,
 * which the byte-level checks below depend on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaToolsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** A [w]x[h] PNG whose left half is red and right half blue. */
    private fun png(name: String, w: Int, h: Int): Uri {
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // Columns with x below w / 2 are red and the rest blue, so for w = 100 columns 0 to 49 are
        // red and 50 to 99 blue.
        for (x in 0 until w) for (y in 0 until h) bitmap.setPixel(x, y, if (x < w / 2) Color.RED else Color.BLUE)
        val file = File(context.cacheDir, name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    private fun out(name: String) = File(context.cacheDir, name)

    @Test
    fun resizeKeepsTheAspectRatioWhenOneSideIsBlank() = runBlocking {
        // The source is 400 by 200, so width 100 with a blank height gives 100 by 50: 200 * 100 /
        // 400 = 50.
        val target = out("small.jpg")
        // The save job reads the text fields as the screen fills them: a blank height is 0.
        assertEquals(100 to 50, ImageTools.resize(context, png("wide.png", 400, 200), Uri.fromFile(target), ImageFormat.JPG, 90, 100, 0).getOrThrow())
        val decoded = BitmapFactory.decodeFile(target.path)
        assertEquals(100, decoded.width)
        assertEquals(50, decoded.height)
        // With width and height both 0, resize returns a failure.
        assertTrue(ImageTools.resize(context, png("w2.png", 40, 20), Uri.fromFile(out("x.png")), ImageFormat.PNG, 90, 0, 0).isFailure)
    }

    @Test
    fun cropTakesTheFractionsOfTheImage() = runBlocking {
        val target = out("right.png")
        // The fractions 0.5, 0, 1, 1 keep the right half of a 100 by 40 image, 50 columns by all
        // 40 rows, hence 50 to 40.
        assertEquals(50 to 40, ImageTools.crop(context, png("c.png", 100, 40), Uri.fromFile(target), ImageFormat.PNG, 100, 0.5f, 0f, 1f, 1f).getOrThrow())
        // Output pixel (0, 0) comes from source column 50, the first blue column, so the crop
        // began at the fraction and not at the left edge.
        assertEquals(Color.BLUE, BitmapFactory.decodeFile(target.path).getPixel(0, 0))
    }

    @Test
    fun bmpIsAValidBottomUp24BitFile() = runBlocking {
        val target = out("img.bmp")
        // removeMetadata writes the 3 by 2 image in the requested BMP format, and the odd width of
        // 3 makes each 9-byte row need padding.
        ImageTools.removeMetadata(context, png("b.png", 3, 2), Uri.fromFile(target), ImageFormat.BMP, 100).getOrThrow()
        val bytes = target.readBytes()
        val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // The checks follow the BMP header layout, all little-endian: signature at 0, file size at
        // 2, width at 18, height at 22 and bits per pixel at 28.
        assertEquals("BM", String(bytes, 0, 2))
        assertEquals(bytes.size, header.getInt(2))
        assertEquals(3, header.getInt(18))
        assertEquals(2, header.getInt(22))
        assertEquals(24, header.getShort(28).toInt())
        // Rows of 3 pixels are 9 bytes, padded to 12: 54 + 2 * 12.
        assertEquals(78, bytes.size)
        // First pixel stored is the bottom-left one (red), written as B, G, R.
        assertEquals(listOf(0, 0, 255), (54..56).map { bytes[it].toInt() and 0xff })
    }

    @Test
    fun iconHoldsSixPngSizesUpTo256() = runBlocking {
        val target = out("app.ico")
        ImageTools.saveIcon(context, png("i.png", 300, 300), Uri.fromFile(target)).getOrThrow()
        val ico = ByteBuffer.wrap(target.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // The ICO header holds type 1 (icon) at offset 2 and the entry count at offset 4, and six
        // 16-byte directory entries follow from offset 6.
        assertEquals(1, ico.getShort(2).toInt())
        assertEquals(6, ico.getShort(4).toInt())
        val widths = (0 until 6).map { ico.get(6 + 16 * it).toInt() and 0xff }
        // A width byte of 0 means 256, so the last entry is the 256-pixel image.
        assertEquals(listOf(16, 32, 48, 64, 128, 0), widths)
        // Each entry stores its image offset at byte 12. The first image starts right after the
        // header and all six entries: 6 + 16 * 6 = 102.
        val firstOffset = ico.getInt(6 + 12)
        assertEquals(6 + 16 * 6, firstOffset)
    }

    @Test
    fun upscaleRefusesScalesOutsideTwoToEight() = runBlocking {
        // Scale 1 is rejected, and scale 2 doubles 10 by 10 to 20 by 20.
        assertTrue(ImageTools.upscale(context, png("u.png", 10, 10), Uri.fromFile(out("u1.png")), ImageFormat.PNG, 100, 1).isFailure)
        assertEquals(20 to 20, ImageTools.upscale(context, png("u2.png", 10, 10), Uri.fromFile(out("u2o.png")), ImageFormat.PNG, 100, 2).getOrThrow())
    }

    /** An MP3-like file: an ID3v2.3 tag holding a title and an artwork frame, then "audio" bytes. */
    private fun mp3WithTag(name: String): File {
        // An ID3v2.3 frame is a four-character id, a four-byte big-endian size, two flag bytes,
        // then the data. This helper writes the size as its lowest byte only, which holds because
        // its frames stay small.
        fun frame(id: String, data: ByteArray) = id.toByteArray() + byteArrayOf(0, 0, 0, data.size.toByte(), 0, 0) + data
        // The leading 0 in the title frame is the ID3 text-encoding byte for ISO-8859-1. The APIC
        // bytes are arbitrary and are only checked for being carried over.
        val frames = frame("TIT2", byteArrayOf(0) + "Old title".toByteArray()) + frame("APIC", byteArrayOf(0, 1, 2, 3))
        // The tag header is "ID3", version 3, revision 0, no flags, then a four-byte size covering
        // the frames: 20 bytes for TIT2 plus 14 for APIC, 34 in all.
        val header = "ID3".toByteArray() + byteArrayOf(3, 0, 0, 0, 0, 0, frames.size.toByte())
        // The 64 bytes of 0x55 after the tag let the test confirm the audio is copied byte for
        // byte.
        return out(name).apply { writeBytes(header + frames + ByteArray(64) { 0x55 }) }
    }

    @Test
    fun audioTagsAreReadEditedAndWrittenToANewMp3() = runBlocking {
        val source = Uri.fromFile(mp3WithTag("song.mp3"))
        val before = readAudioTags(context, source)
        assertEquals("Old title", before.title)
        val target = out("song_tagged.mp3").apply { createNewFile() }
        // "Zoë" checks that non-ASCII text survives the write, and the whole edited object must
        // read back equal.
        val edited = before.copy(title = "Nouvelle chanson", artist = "Zoë", year = "2024", track = "7", comment = "live")
        // writeAudioTags reports with a message string rather than a Result.
        assertEquals("Saved with the new details", writeAudioTags(context, source, Uri.fromFile(target), edited))
        val after = readAudioTags(context, Uri.fromFile(target))
        assertEquals(edited, after)
        val bytes = target.readBytes()
        // The artwork frame and the audio after the tag are carried over unchanged.
        assertTrue(String(bytes, Charsets.ISO_8859_1).contains("APIC"))
        assertTrue(bytes.takeLast(64).all { it == 0x55.toByte() })
        // An emptied field is removed.
        val cleared = out("song_cleared.mp3").apply { createNewFile() }
        writeAudioTags(context, Uri.fromFile(target), Uri.fromFile(cleared), after.copy(artist = ""))
        assertEquals("", readAudioTags(context, Uri.fromFile(cleared)).artist)
        // canWrite goes by extension regardless of case: MP3 is writable and m4a is not.
        assertTrue(Id3TagHelper.canWrite("a.MP3"))
        assertTrue(!Id3TagHelper.canWrite("a.m4a"))
    }

    @Test
    fun trimHandleThatMovedIsTheOneThatChanged() {
        // movedBoundary compares the old and new ranges. Here the start changed from 0 to 0.2, so
        // START wins even though the previous handle was null.
        assertEquals(TrimBoundary.START, movedBoundary(0f..1f, 0.2f..1f, null))
        // Only the end moved, from 1 to 0.5, so END wins over the previous START.
        assertEquals(TrimBoundary.END, movedBoundary(0f..1f, 0f..0.5f, TrimBoundary.START))
        // When nothing changed, the previous boundary, END, is kept.
        assertEquals(TrimBoundary.END, movedBoundary(0f..0.5f, 0f..0.5f, TrimBoundary.END))
        // Whole multipliers drop the decimal part, while fractional ones keep it.
        assertEquals("2", formatMultiplier(2f))
        assertEquals("1.5", formatMultiplier(1.5f))
        assertEquals("song", baseName("song.mp3"))
        assertEquals("output", baseName(null))
    }

    @Test
    fun numbersAreSpokenAsWords() {
        // The zero tens digit of 1204 adds no word, and no "and" is inserted.
        assertEquals("one thousand two hundred four", NumberToWords.toWords("1204", null))
        assertEquals("zero", NumberToWords.toWords("0", null))
        // The second argument holds the digits after the point, spoken one by one: "14" becomes
        // "one four".
        assertEquals("three point one four", NumberToWords.toWords("3", "14"))
        // The empty thousands group in 2000015 adds nothing between "million" and "fifteen".
        assertEquals("two million fifteen", NumberToWords.toWords("2000015", null))
    }

    @Test
    fun wavWriterWritesAValidMonoPcmFile() {
        val file = out("voice.wav")
        WavWriter(file, 24_000).use { it.write(floatArrayOf(0f, 1f, -1f, 2f)) }
        val wav = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // A 44-byte header plus four 2-byte samples.
        assertEquals(44 + 8, file.length().toInt())
        // The RIFF size at offset 4 leaves out the 8-byte id and size field: 52 - 8 = 44.
        assertEquals(44 + 8 - 8, wav.getInt(4))
        // The sample rate sits at offset 24 and the data chunk size at offset 40.
        assertEquals(24_000, wav.getInt(24))
        assertEquals(8, wav.getInt(40))
        // Samples scale by 32767, so 1 maps to 32767 and -1 to -32767, while 2 is clamped to 32767
        // instead of wrapping.
        assertEquals(listOf<Short>(0, 32767, -32767, 32767), (0 until 4).map { wav.getShort(44 + 2 * it) })
    }

    @Test
    fun everyKokoroVoiceIsAPinnedFile() {
        assertEquals(8, VoiceCatalog.voices.size)
        assertEquals("Heart (American female)", VoiceCatalog.voices.first { it.id == "af_heart" }.displayName)
        // The pack refuses to start when a file it reads is not pinned; it starts here.
        KokoroModelPack(context, PluginSettingsStore(context))
    }

    @Test
    fun compressionTakesAShareOfTheBitrateAndNeverUpscales() {
        // MEDIUM turns the 10_000_000 input into 4_500_000, a 45% share, and 1080 lines into 720.
        val hd = MediaEditor.Info(60_000, 1920, 1080, 10_000_000, 75_000_000)
        assertEquals(MediaEditor.Params(4_500_000, 720), MediaEditor.buildParams(hd, MediaEditor.Status.MEDIUM))
        // LIGHT gives 420_000 from 600_000, a 70% share, and the height stays at the source's 360.
        val small = MediaEditor.Info(60_000, 640, 360, 600_000, 4_500_000)
        assertEquals(MediaEditor.Params(420_000, 360), MediaEditor.buildParams(small, MediaEditor.Status.LIGHT))
        // An unknown bitrate counts as 8 Mbit/s; the floor is 300 kbit/s.
        assertEquals(MediaEditor.Params(2_000_000, 480), MediaEditor.buildParams(MediaEditor.Info(0, 0, 0, 0, -1), MediaEditor.Status.STRONG))
        // 25% of 100_000 would be 25_000, below the floor, so 300_000 is returned.
        assertEquals(300_000, MediaEditor.buildParams(MediaEditor.Info(1, 10, 10, 100_000, 1), MediaEditor.Status.STRONG).bitrate)
    }

    @Test
    fun converterWritesTheChosenFormat() = runBlocking {
        val source = png("to-convert.png", 12, 8)
        val jpg = out("converted.jpg")
        // JPEG output starts with the FF D8 start-of-image marker.
        ImageTools.convert(context, source, Uri.fromFile(jpg), ImageFormat.JPG, 80).getOrThrow()
        assertEquals(listOf(0xFF, 0xD8), jpg.readBytes().take(2).map { it.toInt() and 0xff })
        val webp = out("converted.webp")
        ImageTools.convert(context, source, Uri.fromFile(webp), ImageFormat.WEBP, 80).getOrThrow()
        // A WebP file is a RIFF container with "WEBP" at bytes 8 to 11.
        assertEquals("WEBP", String(webp.readBytes(), 8, 4))
        val decoded = BitmapFactory.decodeFile(webp.path)
        assertEquals(12 to 8, decoded.width to decoded.height)
        // A source file that does not exist yields a failed Result.
        assertTrue(ImageTools.convert(context, Uri.fromFile(out("missing.png")), Uri.fromFile(out("none.png")), ImageFormat.PNG, 100).isFailure)
    }

    @Test
    fun watermarkJobWritesTheImageAndReports() = runBlocking {
        val target = out("marked.png")
        var message = ""
        val busy = androidx.compose.runtime.mutableStateOf(false)
        // The job takes its settings as Compose state holders and reports through the message
        // callback, and busy must be false again when it returns.
        watermarkSaveJob(
            context, png("to-mark.png", 200, 100), Uri.fromFile(target), { message = it }, busy,
            androidx.compose.runtime.mutableStateOf(ImageFormat.PNG), androidx.compose.runtime.mutableIntStateOf(100),
            androidx.compose.runtime.mutableStateOf("© me"), androidx.compose.runtime.mutableIntStateOf(80),
        )
        assertEquals("Watermarked image saved", message)
        assertTrue(!busy.value)
        assertEquals(200, BitmapFactory.decodeFile(target.path).width)
    }

    /** Job: audio to text stops with a clear message until Whisper Small is downloaded, and resets its state. */
    @Test
    fun transcriptionNeedsTheWhisperSmallPack() {
        // Whisper Small is not downloaded in this test app, which is the path under test.
        val container = AppContainer(context)
        val file = out("memo.m4a").apply { writeBytes(ByteArray(32)) }
        val transcribing = androidx.compose.runtime.mutableStateOf(false)
        val error = androidx.compose.runtime.mutableStateOf<String?>(null)
        val transcript = androidx.compose.runtime.mutableStateOf<Transcript?>(null)
        // Progress starts as "old" so the reset to null is visible.
        val progress = androidx.compose.runtime.mutableStateOf<String?>("old")
        val name = androidx.compose.runtime.mutableStateOf<String?>(null)
        val picked = androidx.compose.runtime.mutableStateOf<Uri?>(null)
        runBlocking(kotlinx.coroutines.Dispatchers.IO) {
            TranscribeCoroutine(Uri.fromFile(file), container, context, transcribing, error, transcript, progress, name, picked).run()
        }
        assertEquals("Download Whisper Small before transcribing.", error.value)
        assertEquals(null, transcript.value)
        assertEquals(null, progress.value)
        assertTrue(!transcribing.value)
        // Even when it stops early, the picked file's name and URI are kept in state.
        assertEquals("memo.m4a", name.value)
        assertEquals(Uri.fromFile(file), picked.value)
    }

    @Test
    fun transcriptIsSavedAsUtf8Text() {
        val target = out("notes.txt").apply { delete(); createNewFile() }
        val snackbar = androidx.compose.material3.SnackbarHostState()
        runBlocking(kotlinx.coroutines.Dispatchers.IO) {
            // The snackbar waits for a host to dismiss it; the file is written before it shows.
            val job = launch { SaveTranscriptCoroutine(snackbar, context, Uri.fromFile(target), "Grüße, world").run() }
            // Polls every 20 ms, for up to 5 seconds, until a snackbar is current.
            val end = System.currentTimeMillis() + 5_000
            while (snackbar.currentSnackbarData == null && System.currentTimeMillis() < end) kotlinx.coroutines.delay(20)
            assertEquals("Transcript saved", snackbar.currentSnackbarData?.visuals?.message)
            // Cancelling ends the suspended snackbar call so runBlocking can return.
            job.cancel()
        }
        // readText decodes as UTF-8, so the ü and ß match only if the file was written as UTF-8.
        assertEquals("Grüße, world", target.readText())
    }

    /** Job: batch rename numbers a folder's images in name order, even where a new name is an old one's. */
    @Test
    fun batchRenameNumbersImagesThatAlreadyHoldTheNames() {
        // The folder is wiped and recreated so files renamed by an earlier run cannot remain.
        val folder = out("tree-docs").apply { deleteRecursively(); mkdirs() }
        // In name order the files are a.jpg, holiday_001.jpg and holiday_002.jpg, so each content
        // moves up one number: A to 001, B to 002, C to 003.
        mapOf("a.jpg" to "A", "holiday_001.jpg" to "B", "holiday_002.jpg" to "C").forEach { (name, text) -> File(folder, name).writeText(text) }
        // Registers the provider under the same authority the tree URI is built with.
        org.robolectric.Robolectric.setupContentProvider(FolderDocuments::class.java, "test.tree.docs")
        val tree = android.provider.DocumentsContract.buildTreeDocumentUri("test.tree.docs", "root")
        assertEquals(3, runBlocking { ImageTools.batchRename(context, tree, "holiday", 1, 3) }.getOrThrow())
        // No " (1)" names may appear, although renaming a.jpg straight to holiday_001.jpg would
        // hit the provider's taken-name rule.
        assertEquals(mapOf("holiday_001.jpg" to "A", "holiday_002.jpg" to "B", "holiday_003.jpg" to "C"),
            folder.listFiles()!!.associate { it.name to it.readText() })
    }

    /** A document tree over one folder that renames as the device's storage does: a taken name gets " (1)". */
    class FolderDocuments : android.content.ContentProvider() {
        /**
         * The folder is read on each access, so it always points at the folder the test fills.
         */
        private val folder get() = File(context!!.cacheDir, "tree-docs")
        override fun onCreate() = true
        /**
         * Ignores the URI and selection: every file in the folder is one row, with its name as
         * both document id and display name, and a fixed image MIME type.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            android.database.MatrixCursor(arrayOf("document_id", "_display_name", "mime_type")).apply {
                folder.listFiles().orEmpty().forEach { addRow(arrayOf(it.name, it.name, "image/jpeg")) }
            }
        /**
         * Treats every call as a rename, whatever the method. The document URI and the new display
         * name come from the extras, and the returned bundle holds the renamed document's URI.
         */
        override fun call(method: String, arg: String?, extras: android.os.Bundle?): android.os.Bundle {
            val uri = extras!!.getParcelable<Uri>("uri")!!
            val name = extras.getString("_display_name")!!
            val taken = File(folder, name).exists()
            // A taken name gets " (1)" before its extension, so holiday_001.jpg becomes
            // holiday_001 (1).jpg.
            val target = File(folder, if (taken) name.substringBeforeLast('.') + " (1)." + name.substringAfterLast('.') else name)
            File(folder, android.provider.DocumentsContract.getDocumentId(uri)).renameTo(target)
            return android.os.Bundle().apply { putParcelable("uri", android.provider.DocumentsContract.buildDocumentUriUsingTree(uri, target.name)) }
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: android.content.ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: android.content.ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}
