/*
 * Lists installed Android packages, builds their metadata and copies their APK files into a
 * document picked through a content provider. listInstalled and findInstalled turn PackageInfo
 * into InstalledApp records through toAppInfo. toAppInfo gathers the base and split APKs with
 * collectApkParts and sets a block reason when a package cannot be exported. export re-reads the
 * package, requires its parts to match the caller's record, then writes either the lone base APK
 * unchanged or every part into one ZIP, re-checking each file before and after copying. Any
 * failure or cancellation removes or truncates the partial output through deleteDestination.
 */
package unnamed

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.coroutines.coroutineContext

/**
 * Holds no mutable state; every call reads PackageManager and the file system afresh, so results
 * reflect the device at the moment of the call.
 */
object InstalledApkRepository {
    /**
     * Caps the scan at MAX_VISIBLE_PACKAGES (10,000) before any per-package file lookups, and
     * mapNotNull drops packages without an ApplicationInfo. Ties on the case-insensitive label
     * fall back to a case-insensitive package name, so two apps both labelled "Notes" come out in
     * package-name order.
     */
    suspend fun listInstalled(context: Context): List<InstalledApp> = withContext(Dispatchers.IO) {
        val packageManager = context.applicationContext.packageManager
        listPackages(packageManager)
            .asSequence()
            .take(MAX_VISIBLE_PACKAGES)
            .mapNotNull { packageInfo ->
                coroutineContext.ensureActive()
                packageInfo.toAppInfo(packageManager)
            }
            .sortedWith { left, right ->
                val labelOrdering = String.CASE_INSENSITIVE_ORDER.compare(left.label, right.label)
                if (labelOrdering != 0) {
                    labelOrdering
                } else {
                    left.packageName.compareTo(right.packageName, ignoreCase = true)
                }
            }
            .toList()
    }

    /**
     * Any lookup failure, including a package that has since been removed, yields null instead of
     * an exception.
     */
    suspend fun describe(context: Context, packageName: String): AppDetails? = withContext(Dispatchers.IO) {
        val packageManager = context.applicationContext.packageManager
        runCatching { describePackage(packageManager, packageName) }.getOrNull()
    }

    suspend fun export(
        context: Context,
        app: InstalledApp,
        destination: Uri,
        cancellation: CancellationToken,
        onProgress: (ApkExportProgress) -> Unit
    ): ExportResult = withContext(Dispatchers.IO) {
        // Only content URIs are accepted; a file or other scheme is refused before anything is
        // opened or deleted.
        if (destination.scheme != "content") {
            return@withContext ExportResult.Failure(
                "Choose a document-provider destination; raw filesystem output is not allowed.",
                discardedIncompleteOutput = true
            )
        }
        // A block reason set when the record was built ends the export at once, and the
        // destination document, already created by the picker, is removed.
        app.blockReason?.let { reason ->
            return@withContext ExportResult.Failure(
                message = reason,
                discardedIncompleteOutput = deleteDestination(context, destination)
            )
        }

        var copiedBytes = 0L
        // Starts one interval back so the first throttled report is not suppressed.
        var lastProgressReportedBytes = -PROGRESS_REPORT_BYTES
        try {
            cancellation.throwIfCancelled()
            val packageManager = context.applicationContext.packageManager
            // The caller's record may be stale, so the package is looked up again and its parts
            // must match that record exactly before any byte is written.
            val liveApp = findPackage(packageManager, app.packageName)
                ?: error("This app is no longer installed or visible.")
            check(partsMatch(app.parts, liveApp.parts)) {
                "The app changed while the save dialog was open. Refresh the list and try again."
            }
            // Repeats the count, size, file and name checks on the live parts, since the block
            // reason was computed from the older record.
            validateExportParts(liveApp.parts)

            // Mode "wt" truncates an existing document, so a reused destination keeps no trailing
            // bytes from a longer earlier file.
            val output = context.contentResolver.openOutputStream(destination, "wt")
                ?: error("The selected destination could not be opened for writing.")
            // Keeps the reported total at least 1 even when every part is empty.
            val totalBytes = liveApp.totalBytes.coerceAtLeast(1L)

            // Reports at most once per PROGRESS_REPORT_BYTES unless forced. After a forced start
            // report sets the marker to 0, four full 256 KiB reads reach 1,048,576 bytes and
            // trigger the next report.
            fun report(operation: String, exportedParts: Int, force: Boolean = false) {
                if (force || copiedBytes - lastProgressReportedBytes >= PROGRESS_REPORT_BYTES) {
                    lastProgressReportedBytes = copiedBytes
                    onProgress(
                        ApkExportProgress(
                            operation = operation,
                            exportedParts = exportedParts,
                            totalParts = liveApp.parts.size,
                            completedBytes = copiedBytes,
                            totalBytes = totalBytes
                        )
                    )
                }
            }

            output.use { rawOutput ->
                if (liveApp.parts.size == 1) {
                    val part = liveApp.parts.single()
                    // Closing the buffered wrapper flushes its last partial buffer into the
                    // document before the post-write checks run.
                    rawOutput.buffered(BUFFER_BYTES).use { buffered ->
                        report("Exporting base APK…", exportedParts = 0, force = true)
                        copyPart(part, buffered, cancellation) { delta ->
                            copiedBytes += delta
                            report("Exporting base APK…", exportedParts = 0)
                        }
                    }
                } else {
                    // Closing the ZipOutputStream writes the archive's central directory, so the
                    // ZIP is only complete once this use block ends, which happens before the
                    // post-write package check.
                    rawOutput.buffered(BUFFER_BYTES).let(::ZipOutputStream).use { zip ->
                        // Entries are stored uncompressed, with timestamps, comments and extra fields cleared.
                        zip.setLevel(Deflater.NO_COMPRESSION)
                        liveApp.parts.forEachIndexed { index, part ->
                            cancellation.throwIfCancelled()
                            coroutineContext.ensureActive()
                            report("Packing ${part.name}…", index, force = true)
                            // Entry names come from collectApkParts and have passed
                            // isSafeSplitName in validateExportParts, so they hold no slash,
                            // backslash or colon and every entry sits at the archive root.
                            val entry = ZipEntry(part.name).apply {
                                time = 0L
                                comment = null
                                extra = null
                            }
                            zip.putNextEntry(entry)
                            // copyPart writes into the open entry, and closeEntry must follow
                            // before the next putNextEntry.
                            copyPart(part, zip, cancellation) { delta ->
                                copiedBytes += delta
                                report("Packing ${part.name}…", exportedParts = index)
                            }
                            zip.closeEntry()
                            // Forced so each finished part is reported even when it was smaller
                            // than the throttle interval.
                            report(
                                "Packed ${index + 1} of ${liveApp.parts.size} APKs",
                                exportedParts = index + 1,
                                force = true
                            )
                        }
                    }
                }
            }

            cancellation.throwIfCancelled()
            coroutineContext.ensureActive()
            // If the package was updated or removed during the copy, the parts differ (a missing
            // package gives an empty list and fails the size test), and the check's exception
            // reaches the Throwable handler, which discards the output.
            val postWriteApp = findPackage(context.packageManager, app.packageName)
            check(partsMatch(liveApp.parts, postWriteApp?.parts.orEmpty())) {
                "The installed package changed during export; the incomplete output was removed."
            }
            // Sent directly instead of through report, so the final report is never throttled.
            onProgress(
                ApkExportProgress(
                    operation = "Export complete",
                    exportedParts = liveApp.parts.size,
                    totalParts = liveApp.parts.size,
                    completedBytes = copiedBytes,
                    totalBytes = liveApp.totalBytes
                )
            )
            ExportResult.Success(
                filename = app.displayName,
                files = liveApp.parts.size,
                exportedBytes = copiedBytes
            )
        } catch (_: OperationCancelledException) {
            // Caught ahead of the general Throwable handler, so this exception yields Cancelled
            // rather than Failure.
            ExportResult.Cancelled(deleteDestination(context, destination))
        } catch (cause: CancellationException) {
            // Coroutine cancellation, such as from ensureActive, still removes the output but is
            // rethrown so the caller's scope sees the cancellation.
            deleteDestination(context, destination)
            throw cause
        } catch (cause: Throwable) {
            // Every other error, including the check and error messages above, becomes a Failure
            // with that message; an exception without a message gets the generic text.
            ExportResult.Failure(
                message = cause.message ?: "The installed APK could not be exported.",
                discardedIncompleteOutput = deleteDestination(context, destination)
            )
        }
    }

    /**
     * Removes a document the picker created when nothing will be exported into it; non-content
     * URIs return false and are left untouched.
     */
    suspend fun discardCreatedDocument(context: Context, destination: Uri): Boolean = withContext(Dispatchers.IO) {
        destination.scheme == "content" && deleteDestination(context.applicationContext, destination)
    }

    /**
     * Null when the package is missing or its info cannot be read.
     */
    suspend fun findInstalled(context: Context, packageName: String): InstalledApp? = withContext(Dispatchers.IO) {
        findPackage(context.applicationContext.packageManager, packageName)
    }

    /**
     * API 33 and later take the PackageInfoFlags overload, older releases the int flags;
     * MATCH_DISABLED_COMPONENTS keeps disabled apps in the list.
     */
    @Suppress("DEPRECATION")
    private fun listPackages(packageManager: PackageManager): List<PackageInfo> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getInstalledPackages(PackageManager.PackageInfoFlags.of(PackageManager.MATCH_DISABLED_COMPONENTS.toLong()))
        } else {
            packageManager.getInstalledPackages(PackageManager.MATCH_DISABLED_COMPONENTS)
        }

    @Suppress("DEPRECATION")
    private fun PackageInfo.toAppInfo(packageManager: PackageManager): InstalledApp? {
        // Without an ApplicationInfo there are no APK paths to export, so the package is skipped.
        val appInfo = applicationInfo ?: return null
        val apkParts = collectApkParts(appInfo)
        // Saturating sum: when adding a part would pass Long.MAX_VALUE, the total stays at
        // Long.MAX_VALUE, which still exceeds MAX_TOTAL_BYTES and blocks the export.
        val totalBytes = apkParts.fold(0L) { total, part ->
            if (total > Long.MAX_VALUE - part.sizeBytes) Long.MAX_VALUE else total + part.sizeBytes
        }
        // The first matching case wins, so an app with no parts reports that and not a size
        // problem. Example: three readable 1 GiB parts total 3,221,225,472 bytes and hit the
        // 2,147,483,648-byte limit.
        val blockReason = when {
            apkParts.isEmpty() -> "Android did not expose a readable base APK for this app."
            apkParts.size > MAX_APK_PARTS -> "This package has more than $MAX_APK_PARTS APK parts."
            apkParts.any { !it.isReadableApkPart() } -> "One or more package APKs are not readable regular files."
            totalBytes > MAX_TOTAL_BYTES -> "This package exceeds the 2 GiB export limit."
            else -> null
        }
        // A label that fails to load falls back to the package name; either way it is sanitized
        // and capped at 160 characters.
        val label = runCatching { appInfo.loadLabel(packageManager).toString() }
            .getOrDefault(packageName)
            .sanitizeLabel()
        return InstalledApp(
            packageName = packageName,
            label = label,
            versionName = versionName?.take(MAX_VERSION_NAME_LENGTH),
            versionCode = versionCodeOf(this),
            minSdkVersion = appInfo.minSdkVersion,
            targetSdkVersion = appInfo.targetSdkVersion,
            firstInstallTimeMillis = firstInstallTime,
            lastUpdateTimeMillis = lastUpdateTime,
            enabled = appInfo.enabled,
            isSystemApp = (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0,
            isUpdatedSystemApp = (appInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0,
            parts = apkParts,
            totalBytes = totalBytes,
            blockReason = blockReason
        )
    }

    @Suppress("DEPRECATION")
    private fun describePackage(packageManager: PackageManager, packageName: String): AppDetails {
        // Uses the fuller flags from packageFlags, since signatures and requested permissions are
        // not loaded by the plain lookup used for listing.
        val pkg = getPackageInfoWithFlags(packageManager, packageName, packageFlags(packageManager))
        val appInfo = pkg.applicationInfo
        // A missing ApplicationInfo leaves flags empty, the native library directory null and
        // linuxUserId at -1; permissions are sorted so their order is stable.
        return AppDetails(
            signatureSha256 = signatureDigests(pkg),
            installerPackage = installerPackage(packageManager, packageName),
            platformPermissions = pkg.requestedPermissions?.toList().orEmpty().sorted(),
            flags = appInfo?.let(::flagLabels).orEmpty(),
            linuxUserId = appInfo?.uid ?: -1,
            sharedUserId = pkg.sharedUserId,
            nativeLibraryDirectory = appInfo?.nativeLibraryDir,
            compileSdkVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // compileSdkVersion exists from API 31; a value of 0 is treated as not recorded
                // and becomes null.
                appInfo?.compileSdkVersion?.takeIf { it > 0 }
            } else {
                null
            }
        )
    }

    @Suppress("DEPRECATION")
    private fun packageFlags(packageManager: PackageManager): Int =
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Signing certificates are requested on API 28 and later, the older signatures field
            // below that; permissions and disabled components are added in both cases.
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            PackageManager.GET_SIGNATURES
        }) or (PackageManager.GET_PERMISSIONS or PackageManager.MATCH_DISABLED_COMPONENTS)

    @Suppress("DEPRECATION")
    private fun findPackage(packageManager: PackageManager, packageName: String): InstalledApp? =
        runCatching { getPackageInfo(packageManager, packageName).toAppInfo(packageManager) }.getOrNull()

    @Suppress("DEPRECATION")
    private fun getPackageInfo(packageManager: PackageManager, packageName: String): PackageInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(PackageManager.MATCH_DISABLED_COMPONENTS.toLong()))
        } else {
            packageManager.getPackageInfo(packageName, PackageManager.MATCH_DISABLED_COMPONENTS)
        }

    /**
     * Same version split as getPackageInfo, but with caller-chosen flags.
     */
    private fun getPackageInfoWithFlags(packageManager: PackageManager, packageName: String, flags: Int): PackageInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
        } else {
            packageManager.getPackageInfo(packageName, flags)
        }

    /**
     * Parts are compared position by position, so the same files in a different order count as a
     * change; name, path, size and modification time must all be equal.
     */
    private fun partsMatch(
        before: List<InstalledApkPart>,
        after: List<InstalledApkPart>
    ): Boolean =
        before.size == after.size && before.zip(after).all { (left, right) ->
            left.name == right.name &&
                left.sourcePath == right.sourcePath &&
                left.sizeBytes == right.sizeBytes &&
                left.lastModifiedMillis == right.lastModifiedMillis
        }

    @Suppress("DEPRECATION")
    private fun installerPackage(packageManager: PackageManager, packageName: String): String? =
        runCatching {
            // On API 30 and later the installing package is preferred, with the initiating one as
            // fallback; any exception gives null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val source = packageManager.getInstallSourceInfo(packageName)
                source.installingPackageName ?: source.initiatingPackageName
            } else {
                packageManager.getInstallerPackageName(packageName)
            }
        }.getOrNull()

    private fun signatureDigests(packageInfo: PackageInfo): List<String> =
        runCatching {
            @Suppress("DEPRECATION")
            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val signingInfo = packageInfo.signingInfo
                when {
                    signingInfo == null -> emptyArray()
                    // With several signers the current APK signers are used; otherwise
                    // signingCertificateHistory, which can include earlier certificates from key
                    // rotation.
                    signingInfo.hasMultipleSigners() -> signingInfo.apkContentsSigners
                    else -> signingInfo.signingCertificateHistory
                }
            } else {
                packageInfo.signatures
            } ?: emptyArray()
            // Each certificate becomes an uppercase hex SHA-256 digest with colon separators: 32
            // bytes give 32 pairs and 31 colons, 95 characters. Any error returns an empty list.
            signatures.map { signature ->
                MessageDigest.getInstance("SHA-256")
                    .digest(signature.toByteArray())
                    .joinToString(":") { byte -> "%02X".format(byte) }
            }
        }.getOrDefault(emptyList())

    /**
     * Only set bits add labels, so an app with none of these flags gets an empty list; the
     * cleartext flag is read only on API 28 and later.
     */
    private fun flagLabels(appInfo: ApplicationInfo): List<String> = buildList {
        if ((appInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) add("Debuggable")
        if ((appInfo.flags and ApplicationInfo.FLAG_TEST_ONLY) != 0) add("Test only")
        if ((appInfo.flags and ApplicationInfo.FLAG_ALLOW_BACKUP) != 0) add("Backup allowed")
        if ((appInfo.flags and ApplicationInfo.FLAG_LARGE_HEAP) != 0) add("Large heap")
        if ((appInfo.flags and ApplicationInfo.FLAG_STOPPED) != 0) add("Stopped")
        if ((appInfo.flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) add("Installed on external storage")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            (appInfo.flags and ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC) != 0
        ) {
            add("Cleartext traffic permitted")
        }
    }

    @Suppress("DEPRECATION")
    private fun versionCodeOf(packageInfo: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and later longVersionCode carries the major version in its upper 32 bits;
            // older releases only have the int versionCode.
            packageInfo.longVersionCode
        } else {
            packageInfo.versionCode.toLong()
        }

    private fun collectApkParts(appInfo: ApplicationInfo): List<InstalledApkPart> {
        // Holds lowercased names already taken, seeded with "base.apk", so no two parts can differ
        // only by letter case.
        val used = linkedSetOf<String>()
        val parts = mutableListOf<InstalledApkPart>()

        // A blank or missing sourceDir adds no base part; with no splits either, the list stays
        // empty and the package is blocked.
        appInfo.sourceDir
            ?.takeIf(String::isNotBlank)
            ?.let(::File)
            ?.let { source ->
                used += "base.apk"
                // Size and modification time are captured here; checkUnchanged and partsMatch
                // later compare the file against these values.
                parts += InstalledApkPart(
                    name = "base.apk",
                    sourcePath = source.absolutePath,
                    sizeBytes = source.length(),
                    lastModifiedMillis = source.lastModified(),
                    isBase = true
                )
            }

        // splitNames is parallel with splitSourceDirs; a missing name falls back to the file name.
        val splitNames = appInfo.splitNames.orEmpty()
        appInfo.splitSourceDirs.orEmpty().forEachIndexed { splitIndex, path ->
            val source = File(path)
            // Example: a split with no recorded name at "split_config.en.apk" becomes "config.en"
            // once the suffix and prefix are stripped.
            val splitName = splitNames.getOrNull(splitIndex)
                ?: source.name.removeSuffix(".apk").removePrefix("split_")
            // If sanitizing leaves nothing, the 1-based position is used, so the first split
            // becomes "split_1.apk".
            val safeName = splitName.sanitizeFileName()
                .ifBlank { (splitIndex + 1).toString() }
            var exportedName = "split_$safeName.apk"
            var collisionIndex = 2
            // Example: splits "Config.EN" and "config.en" give "split_Config.EN.apk" and then
            // "split_config.en_2.apk"; a third such split would get _3.
            while (!used.add(exportedName.lowercase(Locale.US))) {
                exportedName = "split_${safeName}_$collisionIndex.apk"
                collisionIndex += 1
            }
            parts += InstalledApkPart(
                name = exportedName,
                sourcePath = source.absolutePath,
                sizeBytes = source.length(),
                lastModifiedMillis = source.lastModified(),
                isBase = false
            )
        }
        return parts
    }

    /**
     * Any exception from path conversion or file checks counts as unreadable; NOFOLLOW_LINKS makes
     * a symbolic link fail the regular-file test.
     */
    private fun InstalledApkPart.isReadableApkPart(): Boolean = runCatching {
        val sourcePath = File(sourcePath).toPath()
        sourcePath.isAbsolute &&
            Files.isRegularFile(sourcePath, LinkOption.NOFOLLOW_LINKS) &&
            Files.isReadable(sourcePath) &&
            sizeBytes in 0..MAX_TOTAL_BYTES
    }.getOrDefault(false)

    private suspend fun copyPart(
        part: InstalledApkPart,
        output: OutputStream,
        cancellation: CancellationToken,
        onChunkWritten: (Long) -> Unit
    ): Long {
        // Checked before opening, so a file replaced since validation is refused before any byte
        // is written.
        part.checkUnchanged()
        val copiedBytes = BufferedInputStream(FileInputStream(part.sourcePath), BUFFER_BYTES).use { input ->
            val buffer = ByteArray(BUFFER_BYTES)
            var copiedBytes = 0L
            while (true) {
                cancellation.throwIfCancelled()
                coroutineContext.ensureActive()
                val readBytes = input.read(buffer)
                if (readBytes < 0) break
                val byteCount = readBytes.toLong()
                // Written as a subtraction so the test cannot overflow. Example: sizeBytes 1,000
                // with 900 copied and 200 more read gives 900 > 800, so those bytes are refused
                // before being written.
                if (copiedBytes > part.sizeBytes - byteCount) {
                    throw IllegalStateException("${part.name} grew while it was being exported.")
                }
                output.write(buffer, 0, readBytes)
                copiedBytes += byteCount
                onChunkWritten(byteCount)
            }
            copiedBytes
        }
        // A shorter file ends the loop early, so the count must equal the recorded size exactly.
        check(copiedBytes == part.sizeBytes) { "${part.name} changed while it was being exported." }
        // Checked again after reading, so a size or timestamp change during the copy fails the
        // export.
        part.checkUnchanged()
        return copiedBytes
    }

    /**
     * Throws IllegalStateException through check, which export turns into a Failure with the
     * message given.
     */
    private fun InstalledApkPart.checkUnchanged() {
        val file = File(sourcePath)
        val sourcePath = file.toPath()
        check(
            sourcePath.isAbsolute &&
                Files.isRegularFile(sourcePath, LinkOption.NOFOLLOW_LINKS) &&
                Files.isReadable(sourcePath)
        ) { "$name is no longer a readable regular file." }
        check(
            file.length() == sizeBytes &&
                file.lastModified() == lastModifiedMillis
        ) { "$name changed before export completed." }
        // Also guards the ZIP entry name, which must end in ".apk" and hold no path separators,
        // colons or control characters.
        check(name.isSafeSplitName()) { "The package contains an unsafe split name." }
    }

    /**
     * Runs on the live parts, repeating the limits toAppInfo applied when setting the block
     * reason.
     */
    private fun validateExportParts(parts: List<InstalledApkPart>) {
        check(parts.isNotEmpty()) { "This package has no readable base APK." }
        check(parts.size <= MAX_APK_PARTS) {
            "This package has more than $MAX_APK_PARTS APK parts."
        }
        var totalBytes = 0L
        parts.forEach { part ->
            part.checkUnchanged()
            // Overflow-free form of totalBytes + sizeBytes <= MAX_TOTAL_BYTES.
            check(totalBytes <= MAX_TOTAL_BYTES - part.sizeBytes) {
                "This package exceeds the 2 GiB export limit."
            }
            totalBytes += part.sizeBytes
        }
        check(totalBytes <= MAX_TOTAL_BYTES) { "This package exceeds the 2 GiB export limit." }
        // Names equal after lowercasing are rejected, matching the case-insensitive uniqueness
        // collectApkParts enforces.
        check(parts.map { it.name.lowercase(Locale.US) }.distinct().size == parts.size) {
            "The package has colliding split names."
        }
    }

    /**
     * Returns true when the document was deleted or, failing that, emptied; false only when both
     * attempts fail.
     */
    private fun deleteDestination(context: Context, destination: Uri): Boolean {
        val resolver = context.contentResolver
        val deleted = runCatching {
            // Document URIs go through DocumentsContract; others through a plain resolver delete,
            // which counts as success only when a row was removed.
            if (DocumentsContract.isDocumentUri(context, destination)) {
                DocumentsContract.deleteDocument(resolver, destination)
            } else {
                @Suppress("DEPRECATION")
                resolver.delete(destination, null, null) > 0
            }
        }.getOrDefault(false)
        if (deleted) return true
        // When deletion fails, truncate the document as a best effort instead of leaving a partial APK.
        return runCatching {
            // Opening in "wt" and closing at once empties the document; a null stream means it
            // could not be opened.
            resolver.openOutputStream(destination, "wt")?.use { } != null
        }.getOrDefault(false)
    }

    /**
     * 262,144 bytes, used for both the input and output buffers.
     */
    private const val BUFFER_BYTES = 256 * 1024
    private const val PROGRESS_REPORT_BYTES = 1024L * 1024L
    private const val MAX_APK_PARTS = 128
    private const val MAX_VISIBLE_PACKAGES = 10_000
    /**
     * 2,147,483,648 bytes, checked both per part and for the summed package.
     */
    private const val MAX_TOTAL_BYTES = 2L * 1024L * 1024L * 1024L
    private const val MAX_VERSION_NAME_LENGTH = 240

    /**
     * Characters here are replaced in labels and rejected in split names, alongside C0 controls
     * and DEL.
     */
    private val BIDI_CONTROLS = setOf(
        '\u061C', '\u200E', '\u200F', '\u202A', '\u202B', '\u202C',
        '\u202D', '\u202E', '\u2066', '\u2067', '\u2068', '\u2069'
    )

    private fun String.sanitizeLabel(): String =
        map { character ->
            if (character.code < 0x20 || character.code == 0x7F || character in BIDI_CONTROLS) {
                '\uFFFD'
            } else {
                character
            }
        }.joinToString("").trim().take(160).ifBlank { "Unnamed app" }

    private fun String.sanitizeFileName(): String =
        take(100).map { character ->
            if (character.isLetterOrDigit() || character in "._-") character else '_'
        }.joinToString("").trim('.', '_', '-').take(100)

    /**
     * The 1..160 length range includes the ".apk" suffix.
     */
    private fun String.isSafeSplitName(): Boolean =
        length in 1..160 &&
            endsWith(".apk", ignoreCase = true) &&
            !contains('/') &&
            !contains('\\') &&
            !contains(':') &&
            none { it.code < 0x20 || it.code == 0x7F || it in BIDI_CONTROLS }

}
