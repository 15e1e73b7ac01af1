/*
 * Keeps the local scanner's settings, an imported exact SHA-256 catalog and a ledger of completed
 * scans, and exposes them as a ScannerState flow read from a Preferences DataStore.
 * importSignatureCatalog reads the source with a size cap, validates and normalizes it, and
 * replaces the private file in one step. Only then does it store the rule count and version and
 * clear the ledger. signatureProvider reloads that file and picks one of three providers. identify
 * builds a fingerprint from location, size, modification time and rule version, and
 * recordCompleted and completedAt use it as the ledger key.
 */
package unnamed

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Locale
import kotlin.coroutines.coroutineContext

/**
 * The delegate gives one DataStore per process for this file name, so every repository instance
 * shares the same store.
 */
private val Context.localScannerStore by preferencesDataStore("fylo_local_scanner")

private fun createPreferencesStore(context: Context) = context.localScannerStore

/**
 * Persisted preferences, exact-file ledger, private v1 hash catalog, and the
 * bounded content-change identity used to avoid unchanged rescans.
 */
class LocalScannerRepository(context: Context) {
    /**
     * Holding the application context keeps the repository from retaining a shorter-lived context
     * such as an activity.
     */
    private val scannerAppContext = context.applicationContext
    private val preferencesStore = createPreferencesStore(scannerAppContext)
    /**
     * Files under noBackupFilesDir are left out of automatic backups.
     */
    private val scannerDir = File(scannerAppContext.noBackupFilesDir, "local-scanner")
    private val catalogFile = File(scannerDir, "exact-sha256-v1.txt")

    /**
     * An IOException while reading is replaced by empty preferences, so the state falls back to no
     * consent, CHANGED_ONLY, rule count 0, no version and 0 scanned versions. Any other error
     * still propagates.
     */
    val state: Flow<ScannerState> = preferencesStore.data
        .catch { error ->
            if (error is IOException) emit(emptyPreferences()) else throw error
        }
        .map { preferences ->
            val consent = preferences[consentKey] ?: false
            // A stored name that matches no RescanPolicy entry also falls back to CHANGED_ONLY.
            val cadence = preferences[cadenceKey]
                ?.let { name -> RescanPolicy.entries.firstOrNull { it.name == name } }
                ?: RescanPolicy.CHANGED_ONLY
            ScannerState(
                settings = ScanDecision(consent, cadence),
                catalog = CatalogInfo(
                    ruleCount = preferences[ruleCountKey] ?: 0,
                    version = preferences[catalogVersionKey],
                ),
                scannedVersionCount = preferences[completedVersionsKey]?.size ?: 0,
            )
        }

    /**
     * Any existing entry for the same fingerprint is replaced, and stored entries that fail to
     * decode are dropped. With 256 valid entries the new one makes 257, and the oldest by time is
     * cut. A new time older than all 256 others therefore discards the new entry itself.
     */
    suspend fun recordCompleted(fingerprint: String, completedAt: Long) {
        preferencesStore.edit { preferences ->
            val entries = (preferences[completedVersionsKey] ?: emptySet())
                .asSequence()
                .mapNotNull(::decodeLedgerEntry)
                .filterNot { (key, _) -> key == fingerprint } + (fingerprint to completedAt)
            // Most recent entries first; the ledger keeps at most 256 of them.
            preferences[completedVersionsKey] = entries
                .sortedByDescending { (_, time) -> time }
                .take(256)
                .map { (key, time) -> "$key|$time" }
                .toSet()
        }
    }

    /**
     * The file is deleted before preferences change, so a failed delete throws and leaves the rule
     * count and version in place. The ledger is cleared too, and the updated preferences from edit
     * are returned.
     */
    suspend fun removeSignatureCatalog(): Preferences = withContext(Dispatchers.IO) {
        if (catalogFile.exists() && !catalogFile.delete()) {
            error("Fylo could not remove the private signature catalog.")
        }
        preferencesStore.edit { preferences ->
            preferences.remove(ruleCountKey)
            preferences.remove(catalogVersionKey)
            preferences.remove(completedVersionsKey)
        }
    }

    suspend fun setCadence(cadence: RescanPolicy) {
        preferencesStore.edit { preferences -> preferences[cadenceKey] = cadence.name }
    }

    suspend fun setConsent(granted: Boolean) {
        preferencesStore.edit { preferences -> preferences[consentKey] = granted }
    }

    /**
     * Format converts a negative byte to its unsigned value, so each byte gives two lowercase
     * digits and a digest gives 64 characters. That is the key form decodeLedgerEntry accepts.
     */
    private fun sha256Hex(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString(separator = "") { byte -> String.format(Locale.US, "%02x", byte) }

    /**
     * A missing file yields NoSignatureProvider. Any read, decode or parse failure yields
     * InvalidSignatureProvider. The version is the hash of the file bytes, which equals the stored
     * catalog version while the file is still exactly what import wrote.
     */
    suspend fun signatureProvider(): SignatureProvider = withContext(Dispatchers.IO) {
        if (!catalogFile.isFile) return@withContext NoSignatureProvider
        runCatching {
            val bytes = catalogFile.inputStream().buffered().use { input ->
                readBounded(input, maxBytes = 1024 * 1024)
            }
            // The strict decoder throws on invalid UTF-8 instead of inserting replacement
            // characters.
            val text = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
            val rules = parseCatalog(text)
            if (rules.isEmpty()) NoSignatureProvider
            else ImportedSignatureProvider(rules, sha256Hex(bytes))
        }.getOrElse { error ->
            if (error is CancellationException) throw error
            InvalidSignatureProvider
        }
    }

    /**
     * Returns null when the fingerprint is absent or its entry fails to decode.
     */
    internal suspend fun completedAt(fingerprint: String): Long? {
        val preferences = preferencesStore.data.first()
        return preferences[completedVersionsKey]
            .orEmpty()
            .asSequence()
            .mapNotNull(::decodeLedgerEntry)
            .firstOrNull { (key, _) -> key == fingerprint }
            ?.second
    }

    suspend fun clearCompletedVersions() {
        preferencesStore.edit { preferences ->
            preferences.remove(completedVersionsKey)
        }
    }

    /**
     * Returns null both when the provider lacks the column (index -1) and when the value is null.
     */
    private fun Cursor.readString(column: String): String? {
        val index = getColumnIndex(column)
        return if (index >= 0 && !isNull(index)) getString(index) else null
    }

    private fun Cursor.readLong(column: String): Long? {
        val index = getColumnIndex(column)
        return if (index >= 0 && !isNull(index)) getLong(index) else null
    }

    /**
     * The separator must sit at index 64, so the key is exactly 64 lowercase hex characters. For
     * example, "<64 hex>|1000" decodes to that key and 1000. Uppercase hex, non-numeric times and
     * times of zero or less give null.
     */
    private fun decodeLedgerEntry(value: String): Pair<String, Long>? {
        val separator = value.indexOf('|')
        if (separator != 64) return null
        val key = value.substring(0, separator)
        if (key.length != 64 || key.any { it !in '0'..'9' && it !in 'a'..'f' }) return null
        val completedAt = value.substring(separator + 1).toLongOrNull() ?: return null
        return if (completedAt <= 0) null else key to completedAt
    }

    /**
     * The name starts as the last path segment, or "selected-file" if that is blank. A provider
     * display name overrides it, and names are cut to 240 characters. Size must be at least 0 and
     * the modification time above 0 to be kept.
     */
    suspend fun identify(uri: Uri, ruleVersion: String): ScanRecord = withContext(Dispatchers.IO) {
        var name = uri.lastPathSegment?.substringAfterLast('/')?.take(240)?.takeIf(String::isNotBlank)
            ?: "selected-file"
        var size: Long? = null
        var modified: Long? = null
        var documentId: String? = null

        // Writes into the captured local variables, so a partial read still keeps whatever columns
        // were found.
        fun readCursorMetadata(columns: Array<String>) {
            scannerAppContext.contentResolver.query(uri, columns, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    cursor.readString(OpenableColumns.DISPLAY_NAME)
                        ?.take(240)?.takeIf(String::isNotBlank)?.let { name = it }
                    cursor.readLong(OpenableColumns.SIZE)?.takeIf { it >= 0 }?.let { size = it }
                    cursor.readLong(DocumentsContract.Document.COLUMN_LAST_MODIFIED)
                        ?.takeIf { it > 0 }?.let { modified = it }
                    cursor.readString(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
                        ?.takeIf { it.isNotBlank() }?.let { documentId = it }
                }
            }
        }

        val fullColumns = arrayOf(
            OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        )
        // Some providers reject the extended projection; retry with the basic columns.
        if (runCatching { readCursorMetadata(fullColumns) }.isFailure) {
            val fallbackColumns = arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
            // If the basic query also fails, the values taken from the URI stand.
            runCatching { readCursorMetadata(fallbackColumns) }
        }
        // When the cursor gave no document id, a document URI still carries one that
        // DocumentsContract can parse.
        if (documentId == null && uri.scheme == "content") {
            documentId = runCatching {
                if (DocumentsContract.isDocumentUri(scannerAppContext, uri)) {
                    DocumentsContract.getDocumentId(uri)
                } else {
                    null
                }
            }.getOrNull()
        }
        // A content URI becomes "authority|documentId", or "authority|<whole uri>" without an id.
        // A file URI counts only if it names an existing regular file. Other schemes get no path.
        val canonicalPath = when (uri.scheme) {
            "content" -> listOf(uri.authority.orEmpty(), documentId ?: uri.toString()).joinToString("|")
            "file" -> uri.path?.let(::File)?.takeIf(File::isFile)?.canonicalPath
            else -> null
        }
        // Without a path, size or modification time there is no fingerprint, so the file has no
        // ledger key. For example, "a|d|1024|5000|v1" hashes to a 64-character key. Putting the
        // rule version in the input means a new catalog version changes every key.
        val fingerprint = if (canonicalPath == null || size == null || modified == null) null else {
            sha256Hex("$canonicalPath|$size|$modified|$ruleVersion".toByteArray())
        }
        ScanRecord(name, size, modified, ruleVersion, fingerprint)
    }

    suspend fun importSignatureCatalog(uri: Uri): CatalogInfo = withContext(Dispatchers.IO) {
        // A null stream from the resolver becomes an error before any parsing.
        val bytes = scannerAppContext.contentResolver.openInputStream(uri)?.use { raw ->
            BufferedInputStream(raw).use { input -> readBounded(input, maxBytes = 1024 * 1024) }
        } ?: error("The selected signature catalog could not be opened.")
        val text = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
        val rules = parseCatalog(text)
        if (rules.isEmpty()) {
            throw IllegalArgumentException("The catalog contains no valid SHA-256 signatures.")
        }
        // Output is a '#' header plus one "hash label" line per rule, sorted by hash. Line order
        // and comments in the source therefore do not change the version, and parseCatalog reads
        // this output back to the same rules.
        val normalized = buildString {
            appendLine("# Fylo exact SHA-256 catalog v1")
            rules.toSortedMap().forEach { (hash, label) -> appendLine("$hash $label") }
        }
        val catalogBytes = normalized.toByteArray(Charsets.UTF_8)
        val version = sha256Hex(catalogBytes)
        if (!scannerDir.exists() && !scannerDir.mkdirs()) {
            error("Fylo could not create private scanner storage.")
        }
        // The temporary file is created in the target directory so the rename stays on one file
        // system and can be atomic.
        val temporary = File.createTempFile("catalog-", ".tmp", scannerDir)
        try {
            FileOutputStream(temporary).use { output ->
                output.write(catalogBytes)
                output.flush()
                // Syncing forces the bytes to storage before the rename makes them visible as the
                // catalog.
                output.fd?.sync()
            }
            try {
                Files.move(
                    temporary.toPath(),
                    catalogFile.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                // Fallback: the catalog is still replaced, but not as a single atomic step.
                Files.move(
                    temporary.toPath(),
                    catalogFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }
            // Preferences change only after the file is in place. The ledger is cleared so that
            // every file is scanned again under the new rules.
            preferencesStore.edit { preferences ->
                preferences[ruleCountKey] = rules.size
                preferences[catalogVersionKey] = version
                preferences.remove(completedVersionsKey)
            }
        } finally {
            // After a successful move the temporary file is gone and this delete does nothing.
            // After a failure it removes the leftover file.
            temporary.delete()
        }
        CatalogInfo(ruleCount = rules.size, version = version)
    }

    /**
     * Blank lines and '#' lines are skipped, and the first label wins for a repeated hash. Once
     * 10,000 distinct hashes are stored, any further rule line throws, even a duplicate. Errors
     * name the 1-based line number.
     */
    private suspend fun parseCatalog(text: String): Map<String, String> {
        val byHash = LinkedHashMap<String, String>()
        text.lines().forEachIndexed { index, raw ->
            coroutineContext.ensureActive()
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith('#')) return@forEachIndexed
            if (byHash.size >= 10_000) {
                throw IllegalArgumentException("The catalog exceeds 10000 rules.")
            }
            // The line is split only at the first whitespace run, so a label may contain spaces.
            val parts = line.split(Regex("\\s+"), limit = 2)
            val hash = parts.first().lowercase(Locale.US)
            if (hash.length != 64 || hash.any { it !in '0'..'9' && it !in 'a'..'f' }) {
                throw IllegalArgumentException(
                    "Catalog line ${index + 1} does not start with a SHA-256 value.")
            }
            // Control characters are removed and the label is cut to 120 characters. A missing or
            // blank label gets the default text.
            val label = parts.getOrNull(1)
                ?.filterNot(Char::isISOControl)?.trim()?.take(120)
                ?.takeIf(String::isNotBlank)
                ?: "Imported exact-hash signature"
            byHash.putIfAbsent(hash, label)
        }
        return byHash
    }

    /**
     * A stream of exactly maxBytes is accepted, and the first read that pushes the total past it
     * throws. With 1024 * 1024 the message reports 1024 KiB. The check on each loop pass lets
     * cancellation stop a slow stream.
     */
    private suspend fun readBounded(input: InputStream, maxBytes: Int): ByteArray {
        val output = ByteArrayOutputStream(minOf(maxBytes, 64 * 1024))
        val buffer = ByteArray(32 * 1024)
        var total = 0
        while (true) {
            coroutineContext.ensureActive()
            val read = input.read(buffer)
            if (read < 0) break
            total += read
            if (total > maxBytes) {
                throw IllegalArgumentException("The signature catalog exceeds ${maxBytes / 1024} KiB.")
            }
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    /**
     * Reported when a catalog file exists but cannot be used. It matches nothing and reports an
     * inactive status.
     */
    object InvalidSignatureProvider : SignatureProvider {
        override fun match(sha256: String): SignatureMatch? = null
        override val status = ScanStep(
            "Exact-hash signatures",
            false,
            "The private catalog failed validation and was not used. Remove it or import a valid UTF-8 catalog.",
        )
        override val version: String = "invalid"
    }

    class ImportedSignatureProvider(
        private val rules: Map<String, String>,
        override val version: String,
    ) : SignatureProvider {
        /**
         * The lookup is lowercased to match the stored keys, so uppercase input still matches. The
         * returned match keeps the caller's original casing.
         */
        override fun match(sha256: String): SignatureMatch? = rules[sha256.lowercase(Locale.US)]?.let {
            SignatureMatch(sha256 = sha256, label = it)
        }

        override val status = ScanStep(
            "Imported exact-hash signatures",
            true,
            "${rules.size} user-supplied SHA-256 signatures are active; Fylo does not download updates.",
        )
    }

    /**
     * Used when no catalog file exists or it holds no rules. It matches nothing.
     */
    object NoSignatureProvider : SignatureProvider {
        override fun match(sha256: String): SignatureMatch? = null
        override val status = ScanStep(
            "Exact-hash signatures",
            false,
            "No catalog is installed. Fylo bundles no YARA, ClamAV, or third-party signature database.",
        )
        override val version: String = "none"
    }

    companion object {
        private val consentKey = booleanPreferencesKey("consent_granted")
        private val cadenceKey = stringPreferencesKey("foreground_cadence")
        private val ruleCountKey = intPreferencesKey("catalog_rule_count")
        private val catalogVersionKey = stringPreferencesKey("catalog_version")
        /**
         * Each set element is "<64 hex fingerprint>|<completion time>", written by
         * recordCompleted.
         */
        private val completedVersionsKey = stringSetPreferencesKey("completed_file_versions")
    }
}
