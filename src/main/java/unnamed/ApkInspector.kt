/*
 * Inspects an Android APK chosen through a content URI without installing it, and returns an
 * ApkInspection describing it. inspect drives everything on the IO dispatcher. It reads the
 * provider's name and size, then copies the stream into a private cache file while hashing it. It
 * checks the archive structure and manifest on that copy, lets PackageManager parse the copy, and
 * assembles permissions, components, signers, flags and notices. The temporary copy is the only
 * shared state: every later step reads it, and it is deleted in a finally block.
 */
package unnamed

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import com.elmedor.fylofilemanager.data.fileops.ArchivePreviewReader
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Stateless singleton, so concurrent inspections are independent; each one gets its own temp file
 * from createTempFile.
 */
object ApkInspector {
    /**
     * Throws IllegalStateException or IllegalArgumentException with a user-facing message for
     * every rejection, and CancellationException if the caller's coroutine is cancelled mid-copy
     * or mid-scan.
     */
    suspend fun inspect(context: Context, uri: Uri): ApkInspection = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        val source = readSourceInfo(appContext, uri)
        // The provider's size is only advisory: it may be missing or wrong. This check just fails
        // fast, and the real limit is enforced byte by byte in copyAndDigestStream.
        source.sizeBytes?.let { size ->
            check(size <= MAX_INPUT_BYTES) { "This APK is larger than Fylo's 768 MiB inspection limit." }
        }

        val workDirectory = File(appContext.cacheDir, "apk_inspector")
        check(workDirectory.exists() || workDirectory.mkdirs()) { "Fylo could not create its private inspection cache." }
        // Cleanup of leftovers runs before a new temp file is created, so the cache does not grow
        // when earlier deletions failed.
        deleteStaleFiles(workDirectory)

        val temporaryFile = File.createTempFile("inspect_", ".apk", workDirectory)
        try {
            // Everything after this point reads the local snapshot rather than the URI, so the
            // hash, ZIP checks and package parse all see the same bytes.
            val snapshot = copyAndDigestStream(appContext, uri, temporaryFile)
            currentCoroutineContext().ensureActive()
            // The magic-byte check runs before the central directory is read, so non-ZIP documents
            // are rejected without parsing.
            check(snapshot.looksLikeZip) { "The selected document is not an APK/ZIP container." }
            val composition = inspectArchive(temporaryFile)
            check(composition.hasManifest) { "The APK does not contain AndroidManifest.xml." }
            currentCoroutineContext().ensureActive()

            @Suppress("DEPRECATION")
            val historyFlag = if (Build.VERSION.SDK_INT >= 28) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                PackageManager.GET_SIGNATURES
            }
            val flags = PackageManager.GET_ACTIVITIES or
                PackageManager.GET_SERVICES or
                PackageManager.GET_RECEIVERS or
                PackageManager.GET_PROVIDERS or
                PackageManager.GET_PERMISSIONS or
                historyFlag

            val packageManager = appContext.packageManager
            val packageInfo = @Suppress("DEPRECATION") if (Build.VERSION.SDK_INT >= 33) {
                // API 33 replaced the Int overload with PackageInfoFlags, so the same bit set is
                // widened to Long here.
                packageManager.getPackageArchiveInfo(temporaryFile.absolutePath, PackageManager.PackageInfoFlags.of(flags.toLong()))
            } else {
                packageManager.getPackageArchiveInfo(temporaryFile.absolutePath, flags)
            } ?: error("Android could not parse this file as an APK package.")

            // A null applicationInfo is treated as a parse failure rather than reported as empty
            // metadata.
            val declaredApplicationInfo = packageInfo.applicationInfo
                ?: error("The APK does not contain readable application metadata.")
            // Resolve the label and resources from the temporary copy.
            declaredApplicationInfo.sourceDir = temporaryFile.absolutePath
            declaredApplicationInfo.publicSourceDir = temporaryFile.absolutePath

            currentCoroutineContext().ensureActive()
            val notices = buildList {
                // For example, if the provider reported 1,000 bytes but 1,024 were copied, the
                // notice names 1,024, the value actually hashed and parsed.
                source.sizeBytes?.takeIf { it != snapshot.bytes }?.let {
                    add("The document provider reported a different size; Fylo used the ${snapshot.bytes}-byte snapshot it actually read.")
                }
                if (composition.isEntryCountCapped) {
                    add("Content counting stopped at $MAX_ARCHIVE_ENTRIES entries; package metadata remains available.")
                }
                if (composition.unsafePathCount > 0) {
                    add("${composition.unsafePathCount} archive path(s) were absolute, traversing, overlong, or contained control characters. Nothing was extracted.")
                }
                // signaturesOf returns an empty list when signingInfo is null, so an unsigned or
                // unreadable signature block shows up here as a notice, not as an error.
                if (packageInfo.signaturesOf().isEmpty()) add("Android did not expose a signing certificate for this archive.")
                if (declaredApplicationInfo.hasFlagSet(ApplicationInfo.FLAG_DEBUGGABLE)) add("The manifest marks this APK as debuggable.")
                if (declaredApplicationInfo.hasFlagSet(ApplicationInfo.FLAG_TEST_ONLY)) add("The manifest marks this APK as test-only.")
            }

            val apkSignatures = packageInfo.signatureBytes()
            // On API 28+ with one signer, signaturesOf yields the whole rotation history while
            // signatureBytes yields only current content signers, so older history entries get
            // isCurrentSigner = false; distinctBy keeps the first entry per fingerprint.
            val certificates = packageInfo.signaturesOf().map { signature ->
                signature.toCertificateInfo(isCurrentSigner = apkSignatures.any { it.contentEquals(signature.toByteArray()) })
            }.distinctBy { it.sha256 }

            val requestedPermissions = packageInfo.requestedPermissions.orEmpty().asList()
            // The flags array may be null or shorter than the permission list; getOrElse then
            // supplies 0, which reports the permission as not required.
            val requestedFlags = packageInfo.requestedPermissionsFlags ?: IntArray(0)
            // Bit 1 of the requested-permission flags marks the permission as required.
            val permissions = requestedPermissions.mapIndexed { index, permission ->
                ApkPermission(permission.take(MAX_TEXT_LENGTH), requestedFlags.getOrElse(index) { 0 } and 1 != 0)
            }.sortedWith(compareBy<ApkPermission> { it.name.lowercase(Locale.US) })

            val activities = packageInfo.activities.orEmpty()
            val services = packageInfo.services.orEmpty()
            val receivers = packageInfo.receivers.orEmpty()
            val providers = packageInfo.providers.orEmpty()
            // Components are sorted by kind (enum ordinal) and then by case-insensitive name
            // before the 600 cap. Truncation therefore drops providers first, then receivers, and
            // so on. The per-kind counts below use the full arrays, not the capped list.
            val components = buildList {
                activities.forEach { add(ApkComponent(ComponentKind.ACTIVITY, it.name.orEmpty().take(MAX_TEXT_LENGTH))) }
                services.forEach { add(ApkComponent(ComponentKind.SERVICE, it.name.orEmpty().take(MAX_TEXT_LENGTH))) }
                receivers.forEach { add(ApkComponent(ComponentKind.RECEIVER, it.name.orEmpty().take(MAX_TEXT_LENGTH))) }
                providers.forEach { add(ApkComponent(ComponentKind.PROVIDER, it.name.orEmpty().take(MAX_TEXT_LENGTH))) }
            }.filter { it.name.isNotBlank() }
                .sortedWith(compareBy<ApkComponent> { it.type.ordinal }.thenBy { it.name.lowercase(Locale.US) })
                .take(MAX_COMPONENTS_TOTAL)

            // loadLabel must run before the finally block deletes the copy it points at. Any
            // failure, or a blank label, falls back to the package name.
            val label = runCatching { declaredApplicationInfo.loadLabel(packageManager).toString().trim() }
                .getOrNull()
                ?.take(MAX_LABEL_LENGTH)
                ?.takeIf { it.isNotEmpty() }
            ApkInspection(
                displayName = source.displayName,
                fileSizeBytes = snapshot.bytes,
                sha256 = snapshot.sha256,
                applicationLabel = label ?: packageInfo.packageName,
                packageName = packageInfo.packageName,
                versionName = packageInfo.versionName?.take(MAX_LABEL_LENGTH),
                versionCode = packageInfo.versionCode(),
                minSdk = declaredApplicationInfo.minSdkVersion,
                targetSdk = declaredApplicationInfo.targetSdkVersion,
                compileSdk = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) declaredApplicationInfo.compileSdkVersion.takeIf { it > 0 } else null,
                category = declaredApplicationInfo.category,
                applicationFlags = declaredApplicationInfo.flagLabels(),
                permissions = permissions,
                declaredPermissionCount = requestedPermissions.size,
                components = components,
                activityCount = activities.size,
                serviceCount = services.size,
                receiverCount = receivers.size,
                providerCount = providers.size,
                certificates = certificates,
                archive = composition,
                notices = notices
            )
        } finally {
            // The temp file is removed on success, failure and cancellation alike; a failing
            // delete is swallowed so it cannot hide the original exception.
            runCatching { temporaryFile.delete() }
        }
    }

    /**
     * One pass over the stream copies the bytes to output, feeds them to SHA-256 and captures the
     * first four bytes, so the document is read exactly once.
     */
    private suspend fun copyAndDigestStream(context: Context, uri: Uri, output: File): CopySnapshot {
        val digest = MessageDigest.getInstance("SHA-256")
        val magic = ByteArray(4)
        var magicBytes = 0
        var copied = 0L
        val buffer = ByteArray(INSPECTION_BUFFER_BYTES)
        // A null stream from the resolver falls through to the elvis error below rather than
        // producing an empty snapshot.
        context.contentResolver.openInputStream(uri)?.use { rawInput ->
            BufferedInputStream(rawInput, INSPECTION_BUFFER_BYTES).use { input ->
                BufferedOutputStream(output.outputStream(), INSPECTION_BUFFER_BYTES).use { quarantine ->
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        // This is written as a subtraction so the sum never overflows. For
                        // example, with copied = 805,306,300 and read = 131,072, the limit minus
                        // read is 805,175,296, which is smaller than copied, so the copy stops
                        // before writing the chunk.
                        require(copied <= MAX_INPUT_BYTES - read) {
                            "This APK is larger than Fylo's 768 MiB inspection limit."
                        }
                        // The magic bytes may arrive across several reads. If the first read
                        // returns 2 bytes, needed is 2; the next read then copies the remaining 2
                        // starting at offset 2.
                        if (magicBytes < magic.size) {
                            val needed = minOf(read, magic.size - magicBytes)
                            buffer.copyInto(magic, magicBytes, 0, needed)
                            magicBytes += needed
                        }
                        digest.update(buffer, 0, read)
                        quarantine.write(buffer, 0, read)
                        copied += read
                    }
                }
            }
        } ?: error("The selected document could not be opened for reading.")

        // An empty stream is rejected here, before the ZIP check, so it gets its own message.
        check(copied > 0L) { "The selected document is empty." }
        // These are the standard ZIP signatures for a local file header, an
        // end-of-central-directory record (empty archive) and a spanned-archive marker. Fewer than
        // 4 bytes read never counts as a ZIP.
        val looksLikeZip = magicBytes == magic.size && magic[0].toInt() == 0x50 && magic[1].toInt() == 0x4B && when (magic[2].toInt()) {
            0x03 -> magic[3].toInt() == 0x04
            0x05 -> magic[3].toInt() == 0x06
            0x07 -> magic[3].toInt() == 0x08
            else -> false
        }
        return CopySnapshot(copied, digest.digest().plainHex(), looksLikeZip)
    }

    /**
     * Reads the archive's entry listing with bounded limits, validates the manifest, then
     * classifies each entry into counts for ApkArchiveComposition without extracting anything.
     */
    private suspend fun inspectArchive(apk: File): ApkArchiveComposition {
        // A reader failure becomes IllegalArgumentException with the reader's message. That keeps
        // the failure inside inspect's exception contract and preserves the cause.
        val preview = ArchivePreviewReader(MAX_ARCHIVE_ENTRIES, MAX_CENTRAL_DIRECTORY_BYTES)
            .readPreview(apk.absolutePath)
            .getOrElse { failure ->
                throw IllegalArgumentException(
                    "APK ZIP metadata was rejected: " + (failure.message ?: "invalid central directory"),
                    failure
                )
            }
        // Manifest validation happens before classification, so a bad manifest aborts the
        // inspection even if every other entry is fine.
        verifyManifest(apk, preview.entries)

        val abis = LinkedHashSet<String>()
        var dexCount = 0
        var nativeLibraryCount = 0
        var resourceCount = 0
        var assetCount = 0
        var metadataCount = 0
        var otherCount = 0
        var hasManifest = false
        var hasResourceTable = false
        // Cancellation is polled only when the low 7 bits of index are zero (0, 128, 256, …),
        // bounding overhead on archives with thousands of entries.
        preview.entries.forEachIndexed { index, entry ->
            if (index and 0x7F == 0) currentCoroutineContext().ensureActive()
            if (entry.isDirectory) return@forEachIndexed
            val normalized = entry.name.replace('\\', '/')
            val lowerPath = normalized.lowercase(Locale.US)
            // The first matching branch wins. The manifest and resources.arsc only count when they
            // sit at the archive root.
            when {
                lowerPath == "androidmanifest.xml" -> {
                    metadataCount++
                    hasManifest = true
                }
                lowerPath == "resources.arsc" -> {
                    resourceCount++
                    hasResourceTable = true
                }
                // This matches classes.dex and numbered variants such as classes2.dex in any
                // directory, but not names like myclasses.dex.
                DEX_ENTRY_PATTERN.containsMatchIn(lowerPath) -> dexCount++
                lowerPath.startsWith("lib/") && lowerPath.endsWith("") -> {
                    nativeLibraryCount++
                    // The second path segment under lib/ names the ABI.
                    normalized.split(*CharArray(0)).getOrNull(1)
                        ?.takeIf { NATIVE_ABI_PATTERN.containsMatchIn(it) }
                        ?.let { abis.add(it) }
                }
                lowerPath.startsWith("res/") -> resourceCount++
                lowerPath.startsWith("assets/") -> assetCount++
                lowerPath.startsWith("") -> metadataCount++
                else -> otherCount++
            }
        }
        return ApkArchiveComposition(
            preview.totalEntryCount ?: preview.entries.size,
            dexCount,
            nativeLibraryCount,
            resourceCount,
            assetCount,
            metadataCount,
            otherCount,
            abis.sorted(),
            preview.uncompressedBytes ?: 0L,
            preview.compressedBytes ?: 0L,
            hasManifest,
            hasResourceTable,
            false,
            preview.unsafeEntryCount ?: 0
        )
    }

    // Checks that the archive has exactly one plain root manifest whose real expanded size matches its metadata.
    private suspend fun verifyManifest(apk: File, previewEntries: List<com.elmedor.fylofilemanager.data.fileops.ArchiveEntry>) {
        // The entry list is matched case-insensitively after normalization, so aliases such as a
        // differently cased or dotted path are counted too. This lets the size check below reject
        // them.
        val manifestEntries = previewEntries.filter {
            normalizeArchivePath(it.name).equals("AndroidManifest.xml", ignoreCase = true)
        }
        require(manifestEntries.size == 1) { "APK must contain exactly one canonical root AndroidManifest.xml." }
        // The single match must also be spelled exactly, be a regular non-directory, non-symlink
        // entry, and not be encrypted or flagged unsafe by the reader.
        val manifest = manifestEntries.single()
        require(
            manifest.name == "AndroidManifest.xml" && !manifest.isDirectory && !manifest.isEncrypted &&
                !manifest.isSymlink && !manifest.isUnsafe
        ) { "AndroidManifest.xml is encrypted, aliased, symbolic, or unsafe." }
        // A zero-byte manifest is rejected. The expanded size must be within 1 to 4,194,304 bytes.
        require(manifest.uncompressedBytes in 1L..MAX_MANIFEST_BYTES) { "AndroidManifest.xml exceeds the 4 MiB expanded limit." }
        require(manifest.compressedBytes in 0L..MAX_MANIFEST_BYTES) { "AndroidManifest.xml exceeds the 4 MiB compressed limit." }
        // For example, 4,000,000 expanded bytes from 39,000 compressed bytes gives a ratio of 102,
        // so the entry is rejected. A compressed size of 0 skips the ratio test.
        require(!(manifest.compressedBytes > 0L && manifest.uncompressedBytes / manifest.compressedBytes.coerceAtLeast(1L) > 100L)) {
            "AndroidManifest.xml exceeds the 100\u00d7 expansion-ratio limit."
        }

        // The archive is parsed a second time with java.util.zip. The manifest has to satisfy the
        // same rules under this independent parser, so a listing that differs between the two
        // readers is rejected.
        ZipFile(apk).use { zip ->
            val matches = ArrayList<ZipEntry>(2)
            val entries = zip.entries()
            while (entries.hasMoreElements()) {
                currentCoroutineContext().ensureActive()
                val entry = entries.nextElement()
                if (!normalizeArchivePath(entry.name).equals("AndroidManifest.xml", ignoreCase = true)) continue
                matches.add(entry)
                // Scanning stops at the second match, because one duplicate is enough to fail the
                // requirement below.
                if (matches.size > 1) break
            }
            require(matches.size == 1 && matches.single().name == "AndroidManifest.xml") {
                "APK must contain one unaliased root AndroidManifest.xml."
            }
            // The manifest is fully decompressed but only counted, so the declared size can be
            // compared with what actually expands.
            val expandedBytes = zip.getInputStream(matches.single()).use { input ->
                val buffer = ByteArray(INSPECTION_BUFFER_BYTES)
                var total = 0L
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The limit is tested before adding, so a stream that keeps expanding stops at
                    // 4 MiB instead of being read to the end or overflowing total.
                    check(total <= MAX_MANIFEST_BYTES - read) { "AndroidManifest.xml exceeds the 4 MiB expanded limit." }
                    total += read
                }
                total
            }
            // A mismatch means the listing's declared size differs from the real expanded size. It
            // is rejected even when both values are under the limits.
            require(expandedBytes == manifest.uncompressedBytes && expandedBytes > 0L) {
                "AndroidManifest.xml size changed or does not match its bounded metadata."
            }
        }
    }

    private fun normalizeArchivePath(path: String): String =
        path.replace('\\', '/')
            .split(*CharArray(0))
            .filter { it.isNotEmpty() && it != "." }
            .joinToString("/")

    /**
     * sizeBytes is null when the provider did not report a size or reported a negative one.
     */
    private data class SourceInfo(val displayName: String, val sizeBytes: Long?)

    /**
     * bytes is the count actually copied. It is used for the reported file size and the
     * size-mismatch notice.
     */
    private data class CopySnapshot(val bytes: Long, val sha256: String, val looksLikeZip: Boolean)

    private fun sanitizeDisplayName(value: String): String {
        // Code points below 0x20 and DEL are replaced with U+FFFD rather than removed, so the
        // name's length and shape stay visible.
        val sanitized = value.map { character ->
            when {
                character.code < 0x20 || character.code == 0x7F -> '\uFFFD'
                character in DISALLOWED_NAME_CHARACTERS -> '\uFFFD'
                else -> character
            }
        }.joinToString("")
            .trim()
            .take(MAX_LABEL_LENGTH)
        // A name that trims to nothing, including an empty provider name, becomes the fixed
        // fallback.
        return sanitized.ifBlank { "selected.apk" }
    }

    private fun readSourceInfo(context: Context, uri: Uri): SourceInfo {
        // The URI path is only a fallback; the provider's DISPLAY_NAME column replaces it when
        // present and non-null.
        var name = uri.lastPathSegment?.substringAfterLast('/') ?: "selected.apk"
        var size: Long? = null
        // Query failures are swallowed, leaving the fallback name and an unknown size rather than
        // aborting the inspection.
        runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (nameIndex >= 0 && !cursor.isNull(nameIndex)) name = cursor.getString(nameIndex).orEmpty()
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex).takeIf { it >= 0L }
                }
            }
        }
        return SourceInfo(sanitizeDisplayName(name), size)
    }

    private fun Signature.toCertificateInfo(isCurrentSigner: Boolean): ApkSigner {
        val encoded = toByteArray()
        // A parse failure yields null, so subject, issuer, serial and validity become null while
        // the fingerprints, computed from the raw encoded bytes, are still reported.
        val certificate = runCatching {
            CertificateFactory.getInstance("").generateCertificate(ByteArrayInputStream(encoded)) as X509Certificate
        }.getOrNull()
        // Both fingerprints hash the whole encoded signature, so they do not depend on the
        // certificate parsing above.
        return ApkSigner(
            sha256 = MessageDigest.getInstance("SHA-256").digest(encoded).colonHex(),
            sha1 = MessageDigest.getInstance("SHA-1").digest(encoded).colonHex(),
            subject = certificate?.subjectX500Principal?.name?.take(MAX_TEXT_LENGTH),
            issuer = certificate?.issuerX500Principal?.name?.take(MAX_TEXT_LENGTH),
            serialNumberHex = certificate?.serialNumber?.toString(16)?.uppercase(Locale.US)?.take(MAX_SERIAL_LENGTH),
            validFromEpochMillis = certificate?.notBefore?.time,
            validUntilEpochMillis = certificate?.notAfter?.time,
            isCurrentSigner = isCurrentSigner
        )
    }

    private fun ByteArray.colonHex(): String = joinToString(":") { byte -> "".format(Locale.US, byte.toInt() and 0xFF) }

    private fun ByteArray.plainHex(): String = joinToString("") { byte -> "".format(Locale.US, byte.toInt() and 0xFF) }

    @Suppress("DEPRECATION")
    private fun PackageInfo.signaturesOf(): List<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // A missing signingInfo yields an empty list, which inspect reports as a notice.
        val signingInfo = signingInfo ?: return emptyList()
        // For multiple signers only the current content signers are listed. For a single signer
        // the full rotation history is listed, including certificates that signed earlier
        // releases.
        if (signingInfo.hasMultipleSigners()) signingInfo.apkContentsSigners.orEmpty().toList()
        else signingInfo.signingCertificateHistory.orEmpty().toList()
    } else {
        signatures.orEmpty().toList()
    }

    @Suppress("DEPRECATION")
    private fun PackageInfo.signatureBytes(): List<ByteArray> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // Only current content signers are returned, so inspect can mark which entries from
        // signaturesOf signed this exact archive.
        signingInfo?.apkContentsSigners.orEmpty().map { it.toByteArray() }
    } else {
        signatures.orEmpty().map { it.toByteArray() }
    }

    @Suppress("DEPRECATION")
    private fun PackageInfo.versionCode(): Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // longVersionCode combines the major and minor version codes; before API 28 only the Int
        // versionCode exists, widened here.
        longVersionCode
    } else {
        versionCode.toLong()
    }

    /**
     * The mask test is true only if the given bit is set in flags.
     */
    private fun ApplicationInfo.hasFlagSet(flag: Int): Boolean = flags and flag != 0

    @Suppress("InlinedApi")
    private fun ApplicationInfo.flagLabels(): List<String> = buildList {
        if (hasFlagSet(ApplicationInfo.FLAG_DEBUGGABLE)) add("Debuggable")
        if (hasFlagSet(ApplicationInfo.FLAG_TEST_ONLY)) add("Test only")
        if (hasFlagSet(ApplicationInfo.FLAG_ALLOW_BACKUP)) add("Backup allowed")
        if (hasFlagSet(ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC)) add("Cleartext traffic allowed")
        if (hasFlagSet(ApplicationInfo.FLAG_EXTRACT_NATIVE_LIBS)) add("Extract native libraries")
        if (hasFlagSet(ApplicationInfo.FLAG_LARGE_HEAP)) add("Large heap requested")
        // One of these two labels is always added, so the returned list is never empty.
        add(if (hasFlagSet(ApplicationInfo.FLAG_HAS_CODE)) "Contains code" else "No application code flag")
    }

    private fun deleteStaleFiles(directory: File) {
        // The cutoff is 24 × 60 × 60 × 1,000 = 86,400,000 ms, one day before now.
        val cutoff = System.currentTimeMillis() - 24L * 60L * 60L * 1_000L
        // At most 64 listed entries are examined per call, bounding the work. The listing order is
        // unspecified, so which files are checked varies. Only regular files with inspect's temp
        // prefix are deleted.
        directory.listFiles()?.take(64)?.forEach { file ->
            if (file.isFile && file.name.startsWith("inspect_") && file.lastModified() < cutoff) runCatching { file.delete() }
        }
    }

    private val DEX_ENTRY_PATTERN = Regex("(?:^|/)classes(?:\\d+)?\\.dex")
    private val NATIVE_ABI_PATTERN = Regex("")
    private val DISALLOWED_NAME_CHARACTERS: Set<Char> = setOf()

    private const val MAX_TEXT_LENGTH = 500
    private const val MAX_LABEL_LENGTH = 240
    /**
     * 768 MiB = 805,306,368 bytes. It is enforced both against the provider's size and during the
     * copy.
     */
    private const val MAX_INPUT_BYTES = 768L * 1024L * 1024L
    /**
     * 4 MiB = 4,194,304 bytes. It caps the manifest's declared sizes and its actual expanded
     * length.
     */
    private const val MAX_MANIFEST_BYTES = 4L * 1024L * 1024L
    /**
     * This is passed to the preview reader together with the central-directory byte cap.
     */
    private const val MAX_ARCHIVE_ENTRIES = 25000
    private const val MAX_CENTRAL_DIRECTORY_BYTES = 32L * 1024L * 1024L
    private const val MAX_SERIAL_LENGTH = 200
    /**
     * The cap applies after sorting, so it decides which kinds are dropped first.
     */
    private const val MAX_COMPONENTS_TOTAL = 600
    /**
     * 128 KiB = 131,072 bytes. It serves as the copy buffer, the buffered stream sizes and the
     * manifest read buffer.
     */
    private const val INSPECTION_BUFFER_BYTES = 128 * 1024
}
