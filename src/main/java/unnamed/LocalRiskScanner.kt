/*
 * Scans one content URI in a single streaming pass. Each 64 KiB chunk feeds the SHA-256 digest,
 * the 16-byte header buffer and, once the header reads as PDF, a marker search. Findings are then
 * built from the hash match, the name's extensions, the header's executable kind and the PDF
 * markers. A ZIP header makes inspectZip open the URI a second time and walk its entries. The
 * ordered findings and steps go back as one ScanReport.
 */
package unnamed

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.ZipInputStream
import kotlin.coroutines.coroutineContext

/**
 * The local risk scanner: streams one picked file (at most 256 MiB), hashes it, looks the SHA-256
 * up in the imported exact-hash catalogue, and applies bounded structural checks with the platform
 * digest and ZIP APIs: the file's leading bytes against its name, PDF action markers, and for
 * ZIP-based files the entry names, the entry count and how far they expand. It reports signals,
 * never a clean verdict; nothing is executed, extracted to storage, uploaded or changed.
 */
object LocalRiskScanner {
    /**
     * 256 MiB is 268,435,456 bytes. It caps both the bytes read by scan and the raw bytes
     * inspectZip pulls from a ZIP.
     */
    const val MAX_SCAN_BYTES = 256L * 1024 * 1024
    private const val MAX_ZIP_ENTRIES = 10_000
    /**
     * An archive counts as a bomb when it expands past 1 GiB. It also counts when it expands past
     * 64 MiB at a ratio of at least 100. For example, 70 MiB from 500 KiB gives 73,400,320 /
     * 512,000 = 143 and is flagged. 60 MiB from any size is not flagged.
     */
    private const val MAX_ZIP_EXPANDED_BYTES = 1024L * 1024 * 1024
    private const val BOMB_RATIO = 100
    private const val BOMB_MIN_BYTES = 64L * 1024 * 1024

    /**
     * Used for the file name's last extension and for the extension of each ZIP entry name.
     */
    private val executableExtensions = setOf("exe", "scr", "com", "bat", "cmd", "msi", "js", "vbs", "ps1", "sh", "apk", "dex", "jar", "so", "elf", "bin")
    private val documentExtensions = setOf(
        "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "txt", "rtf", "csv",
        "jpg", "jpeg", "png", "gif", "webp", "heic", "bmp", "mp3", "m4a", "wav", "flac", "ogg", "mp4", "mkv", "mov", "avi", "webm",
    )

    suspend fun scan(
        context: Context,
        uri: Uri,
        signatures: SignatureProvider,
        modelProvider: ModelProvider?,
    ): ScanReport = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        // The fallbacks passed are the last path segment after any '/' and, only for file: URIs
        // that point at a regular file, its length; every other scheme passes a null size.
        val (name, size) = queryNameAndSize(
            resolver, uri,
            uri.lastPathSegment?.substringAfterLast('/').orEmpty(),
            if (uri.scheme == "file") uri.path?.let(::File)?.takeIf(File::isFile)?.length() else null,
        )

        val findings = mutableListOf<ScanFinding>()
        val digest = MessageDigest.getInstance("SHA-256")
        // The first 16 bytes are gathered across reads, since the first read may return fewer than
        // 16.
        val header = ByteArray(16)
        var headerLength = 0
        var scanned = 0L
        var truncated = false
        val pdfMarkers = mutableSetOf<String>()
        // The tail of the previous chunk, so a marker split between two reads is still seen.
        var carry = ""
        resolver.openInputStream(uri)?.use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                coroutineContext.ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                // Clamps the chunk so the total never passes the limit. For example, at 10 KiB
                // below the limit, a 64 KiB read is cut to 10 KiB.
                val take = minOf(read.toLong(), MAX_SCAN_BYTES - scanned).toInt()
                if (headerLength < header.size) {
                    val n = minOf(header.size - headerLength, take)
                    System.arraycopy(buffer, 0, header, headerLength, n)
                    headerLength += n
                }
                digest.update(buffer, 0, take)
                // PDF markers are searched only after at least 5 header bytes say "%PDF-".
                // ISO-8859-1 maps each byte to one char. The 16-char carry is longer than every
                // marker, so a marker split across two chunks is still found. A match seen again
                // lands in the set only once.
                if (isPdf(header, headerLength)) {
                    val text = carry + String(buffer, 0, take, Charsets.ISO_8859_1)
                    PDF_MARKERS.keys.filterTo(pdfMarkers) { text.contains(it) }
                    carry = text.takeLast(16)
                }
                scanned += take
                // && binds tighter than ||. Either bytes past the limit were in the buffer, or the
                // limit was hit exactly and one more byte exists. A file of exactly 256 MiB reads
                // -1 here and is not marked truncated.
                if (take < read || scanned >= MAX_SCAN_BYTES && input.read() >= 0) {
                    truncated = true
                    break
                }
            }
        } ?: throw IOException("The selected file could not be opened.")

        // The hash is 64 lower-case hex chars. It is null when truncated, because a prefix hash
        // cannot match a whole-file signature.
        val sha256 = if (truncated) null else digest.digest().joinToString("") { String.format(Locale.US, "%02x", it) }
        if (truncated) {
            findings += ScanFinding(
                RiskLevel.INFO,
                "Only the first 256 MiB were read",
                "The file exceeds the scan limit, so no SHA-256 was computed and exact-hash signatures were not checked.",
            )
        }
        // The catalogue is consulted only when a full hash exists.
        sha256?.let(signatures::match)?.let { match ->
            findings += ScanFinding(RiskLevel.HIGH, "Matches an imported signature", "${match.label} (${match.sha256})")
        }

        // "report.pdf.exe" gives ["pdf", "exe"], ".bashrc" gives ["bashrc"], and a name without a
        // dot gives an empty list and a null lastExtension.
        val extensions = name.lowercase(Locale.ROOT).split('.').drop(1)
        val lastExtension = extensions.lastOrNull()
        // Flagged only when the last extension is executable and the one before it is a document
        // or media type.
        if (extensions.size >= 2 && lastExtension in executableExtensions && extensions[extensions.size - 2] in documentExtensions) {
            findings += ScanFinding(
                RiskLevel.MEDIUM,
                "Double extension",
                "\"$name\" looks like a .${extensions[extensions.size - 2]} file but ends in .$lastExtension.",
            )
        }
        val kind = executableKind(header, headerLength)
        if (kind != null) {
            // An executable header under a document extension, or under no extension, is HIGH.
            // Under any other extension, including executable or unknown ones, it is LOW.
            if (lastExtension in documentExtensions || lastExtension == null) {
                findings += ScanFinding(
                    RiskLevel.HIGH,
                    "Executable content under another name",
                    "The file starts like $kind code but its name does not say so.",
                )
            } else {
                findings += ScanFinding(RiskLevel.LOW, "Executable code", "The file holds $kind code; run it only if you trust its source.")
            }
        }
        // mutableSetOf keeps insertion order, so markers are reported in the order they were first
        // found.
        pdfMarkers.forEach { marker ->
            val (risk, text) = PDF_MARKERS.getValue(marker)
            findings += ScanFinding(risk, "PDF contains $marker", text)
        }
        // The ZIP local-file-header signature must start the file.
        if (isZip(header, headerLength)) {
            // This opens the URI again, so the file is read twice.
            findings += inspectZip(context, uri)
        }

        // The model step is marked enabled only when a modelProvider is passed. scannedBytes is
        // how many bytes were hashed, at most MAX_SCAN_BYTES.
        ScanReport(
            findings = findings,
            steps = listOf(
                ScanStep(
                    "Structural checks",
                    true,
                    "Leading bytes against the file name, PDF action markers, and ZIP entry names and expansion, within the 256 MiB read limit.",
                ),
                signatures.status,
                ScanStep(
                    "Optional model",
                    modelProvider != null,
                    "No scanner model is included or downloaded.",
                ),
            ),
            fileSizeBytes = size,
            scannedBytes = scanned,
            sha256 = sha256,
            disclaimer = "Signals, not a clean verdict: an unflagged file can still be harmful.",
        )
    }

    /** Walks the archive's entries without writing any of them out, within fixed bounds. */
    private suspend fun inspectZip(context: Context, uri: Uri): List<ScanFinding> {
        // These counters outlive the try, so findings are still built from what was read before
        // any exception.
        val findings = mutableListOf<ScanFinding>()
        var entries = 0
        var compressed = 0L
        var expanded = 0L
        val executables = mutableListOf<String>()
        var traversal: String? = null
        try {
            context.contentResolver.openInputStream(uri)?.use { raw ->
                val counting = CountingInputStream(raw)
                ZipInputStream(counting).use { zip ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        coroutineContext.ensureActive()
                        // A null entry means the end of the archive.
                        val entry = zip.nextEntry ?: break
                        entries++
                        val entryName = entry.name
                        // Only the first offending name is kept. Any absolute path, or any ".."
                        // segment split on '/' or '\', counts. "a/../../x" is flagged but "a..b/c"
                        // is not.
                        if (traversal == null && (entryName.startsWith("/") || entryName.split('/', '\\').any { it == ".." })) {
                            traversal = entryName
                        }
                        // "lib/x.so" gives "so". A name without a dot gives "", which is never in
                        // the set.
                        if (entryName.substringAfterLast('.', "").lowercase(Locale.ROOT) in executableExtensions) {
                            executables += entryName
                        }
                        // Entry data is read only to count it. The total is summed over all
                        // entries, and reading stops once it passes 1 GiB.
                        while (expanded <= MAX_ZIP_EXPANDED_BYTES) {
                            val read = zip.read(buffer)
                            if (read < 0) break
                            expanded += read
                        }
                        compressed = counting.count
                        // The walk stops at 10,000 entries, above 1 GiB expanded, or above 256 MiB
                        // of raw bytes.
                        if (entries >= MAX_ZIP_ENTRIES || expanded > MAX_ZIP_EXPANDED_BYTES || counting.count > MAX_SCAN_BYTES) break
                    }
                }
            }
        } catch (e: IOException) {
            // Damaged or encrypted archives become a LOW finding instead of failing the scan. The
            // later checks still run on the partial counts.
            findings += ScanFinding(RiskLevel.LOW, "Archive could not be read to the end", e.message ?: "The ZIP structure is damaged or encrypted.")
        } catch (e: IllegalArgumentException) {
            // An entry name in an unreadable encoding raises IllegalArgumentException; it is
            // caught here as well.
            findings += ScanFinding(RiskLevel.LOW, "Archive could not be read to the end", "An entry name is not in a readable encoding.")
        }
        // Only the first escaping entry is named in the finding.
        traversal?.let {
            findings += ScanFinding(RiskLevel.HIGH, "Archive entry escapes its folder", "The entry \"$it\" would be written outside the folder it is extracted to.")
        }
        // At most five names are listed. For example, 7 executables give five names plus " and 2
        // more".
        if (executables.isNotEmpty()) {
            findings += ScanFinding(
                RiskLevel.LOW,
                "Archive contains executable code",
                executables.take(5).joinToString() + if (executables.size > 5) " and ${executables.size - 5} more" else "",
            )
        }
        // compressed > 0 guards the division. The 1 GiB case is flagged even when the ratio is
        // low.
        if (expanded > MAX_ZIP_EXPANDED_BYTES || expanded > BOMB_MIN_BYTES && compressed > 0 && expanded / compressed >= BOMB_RATIO) {
            findings += ScanFinding(
                RiskLevel.MEDIUM,
                "Archive expands far beyond its size",
                "The entries expand to ${if (expanded > MAX_ZIP_EXPANDED_BYTES) "more than 1 GiB" else "$expanded bytes"} from $compressed bytes, as archive bombs do.",
            )
        }
        // An archive with exactly 10,000 entries is reported here too.
        if (entries >= MAX_ZIP_ENTRIES) {
            findings += ScanFinding(RiskLevel.MEDIUM, "Archive has very many entries", "Only the first $MAX_ZIP_ENTRIES entries were checked.")
        }
        return findings
    }

    private fun isZip(header: ByteArray, length: Int): Boolean =
        length >= 4 && header[0] == 0x50.toByte() && header[1] == 0x4B.toByte() && header[2] == 0x03.toByte() && header[3] == 0x04.toByte()

    private fun isPdf(header: ByteArray, length: Int): Boolean =
        length >= 5 && String(header, 0, 5, Charsets.ISO_8859_1) == "%PDF-"

    /**
     * The header is matched against the Windows executable, ELF and DEX starts. Any other header
     * returns null.
     */
    private fun executableKind(header: ByteArray, length: Int): String? = when {
        length >= 2 && header[0] == 'M'.code.toByte() && header[1] == 'Z'.code.toByte() -> "Windows"
        length >= 4 && header[0] == 0x7F.toByte() && String(header, 1, 3, Charsets.ISO_8859_1) == "ELF" -> "Linux/Android native"
        length >= 4 && String(header, 0, 4, Charsets.ISO_8859_1) == "dex\n" -> "Android DEX"
        else -> null
    }

    /**
     * The keys are matched literally and case-sensitively against the raw bytes.
     */
    private val PDF_MARKERS = mapOf(
        "/JavaScript" to (RiskLevel.MEDIUM to "The document carries scripts that a viewer may run when it is opened."),
        "/Launch" to (RiskLevel.MEDIUM to "The document can ask the viewer to start another program or file."),
        "/EmbeddedFile" to (RiskLevel.LOW to "The document carries attached files."),
    )

    /**
     * The count only grows, and only by bytes actually returned; end-of-stream adds nothing.
     */
    private class CountingInputStream(private val source: java.io.InputStream) : java.io.FilterInputStream(source) {
        var count = 0L
            private set

        // A single-byte read adds 1 unless it returns -1.
        override fun read(): Int = super.read().also { if (it >= 0) count++ }

        // A bulk read adds its returned length; 0 and -1 add nothing.
        override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { if (it > 0) count += it }
    }
}
