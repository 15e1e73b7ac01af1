/*
 * Installs a single APK or an xapk/apks/apkm bundle through the platform PackageInstaller. Install
 * first snapshots the chosen file into a fresh "xapk_" directory in the app cache, then checks the
 * bundle's ZIP metadata and extracts its APK members there, enforcing per-file, total, count and
 * free-space limits. It then registers a private receiver and streams each staged APK into one
 * install session, whose commit result comes back to that receiver. Progress and the final outcome
 * go only through the onStatus callback, and the staging directory is removed on every exit path
 * while the receiver unregisters itself once a final status arrives.
 */
package unnamed

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import com.elmedor.fylofilemanager.data.fileops.ArchivePreviewReader
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object XapkInstaller {

    /**
     * Caps the number of ZIP entries, both here and in the central-directory reader, so huge
     * archives are rejected before any data is copied.
     */
    private const val MAX_ENTRIES = 10_000
    private const val MAX_APK_PARTS = 128
    /**
     * 1 shl 30 = 1,073,741,824 bytes, the 1 GiB limit for any single APK.
     */
    private const val MAX_APK_BYTES = 1L shl 30
    /**
     * 2 shl 30 = 2 GiB, used both for the source file size and for the summed expanded size of all
     * APK parts.
     */
    private const val MAX_TOTAL_APK_BYTES = 2L shl 30
    /**
     * 32 shl 20 = 32 MiB, the most central-directory data the preview reader is allowed to load.
     */
    private const val MAX_ZIP_METADATA_BYTES = 32L shl 20
    /**
     * Bounds how many stale directories one install removes, so a cluttered cache cannot stall the
     * start of an install.
     */
    private const val MAX_STALE_CACHE_DIRS_PER_PASS = 32
    /**
     * 128 + 2 = 130, enough for a directory holding the maximum number of extracted parts plus the
     * snapshot file.
     */
    private const val MAX_DELETE_ENTRIES_PER_DIR = MAX_APK_PARTS + 2

    /**
     * Names containing any of these characters are refused, since they can make a displayed
     * filename read differently from its stored bytes.
     */
    private val BIDI_CONTROL_CHARS = setOf(
        '\u202A', '\u202B', '\u202C', '\u202D', '\u202E', // directional embedding/override
        '\u2066', '\u2067', '\u2068', '\u2069',            // directional isolate controls
        '\u200E', '\u200F', '\u061C',                      // implicit directional marks
    )

    /**
     * Size, modification time and file key, recorded before and after copying, to detect a source
     * that changed during the copy.
     */
    private data class SourceSnapshot(
        val size: Long,
        val lastModifiedMillis: Long,
        val fileKey: String?,
    )

    /**
     * Deletes leftover "xapk_" directories older than 24 hours, only when they are real
     * directories rather than symlinks, at most 32 per call.
     */
    private fun pruneStaleCache(cacheDir: File) {
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, so anything last modified more than a day ago
        // counts as stale.
        val cutoff = System.currentTimeMillis() - 24L * 60L * 60L * 1_000L
        cacheDir.listFiles()?.asSequence()?.filter { file ->
            file.name.startsWith("xapk_") && file.lastModified() < cutoff &&
                Files.isDirectory(file.toPath(), LinkOption.NOFOLLOW_LINKS)
        }
            ?.take(MAX_STALE_CACHE_DIRS_PER_PASS)
            ?.forEach(::deleteDirectory)
    }

    /**
     * The APKs to install and the directory that holds them; deleting that directory removes every
     * listed file with it.
     */
    private data class ExtractedApks(val files: List<File>, val temporaryDirectory: File?)

    private fun deleteExtracted(extracted: ExtractedApks) {
        extracted.temporaryDirectory?.let(::deleteDirectory)
    }

    /**
     * Removes only regular files directly inside the directory, never following links or entering
     * subdirectories, then the directory itself; if anything else remains, the final delete fails
     * and is ignored.
     */
    private fun deleteDirectory(directory: File) {
        if (!Files.isDirectory(directory.toPath(), LinkOption.NOFOLLOW_LINKS)) return
        // The parentFile comparison makes sure each deleted child really lies directly inside this
        // directory.
        directory.listFiles()?.take(MAX_DELETE_ENTRIES_PER_DIR)?.forEach { child ->
            if (child.parentFile == directory &&
                Files.isRegularFile(child.toPath(), LinkOption.NOFOLLOW_LINKS)
            ) runCatching { child.delete() }
        }
        runCatching { directory.delete() }
    }

    /**
     * Suspends until the session is committed or preparation fails; the final install result
     * arrives later through onStatus from the broadcast receiver, usually on the main thread
     * rather than in this coroutine.
     */
    suspend fun install(
        context: Context,
        path: String,
        onStatus: (InstallStatus) -> Unit,
    ) {
        val appContext = context.applicationContext
        onStatus(InstallStatus("Reading package…"))
        val extracted = try {
            // Reading and extraction run on the IO dispatcher; prepareApks removes its own staging
            // directory whenever it throws, so nothing is left to delete here.
            withContext(Dispatchers.IO) { prepareApks(path, appContext.cacheDir, onStatus) }
        } catch (throwable: Throwable) {
            // Cancellation is rethrown untouched so the caller's coroutine ends normally instead
            // of reporting a failure.
            if (throwable is CancellationException) throw throwable
            val errorMessage = throwable.message ?: "Couldn't read APKs from this package."
            onStatus(
                InstallStatus(message = errorMessage, finished = true),
            )
            return
        }
        // Kept as a guard even though prepareApks itself rejects bundles without any APK members.
        if (extracted.files.isEmpty()) {
            deleteExtracted(extracted)
            onStatus(
                InstallStatus(message = "This package does not contain an APK.", finished = true),
            )
            return
        }

        // A nanoTime suffix gives each install its own action, so one install's receiver never
        // handles another's result.
        val action = "com.elmedor.fylofilemanager.XAPK_INSTALL_STATUS.${System.nanoTime()}"
        // Registration happens before the session exists, so the commit broadcast cannot arrive
        // while nothing is listening.
        val receiver = try {
            registerStatusReceiver(appContext, action, onStatus)
        } catch (throwable: Throwable) {
            deleteExtracted(extracted)
            onStatus(
                InstallStatus(message = throwable.message ?: "Installer status could not be registered.", finished = true),
            )
            return
        }
        // On success the staged files are deleted straight away, because the session already holds
        // its own copy, but the receiver is kept registered for the result.
        try {
            withContext(Dispatchers.IO) {
                installApks(appContext, extracted.files, action, onStatus)
            }
        } catch (throwable: Throwable) {
            // When cancelled, installApks has already abandoned any uncommitted session; the
            // receiver is dropped and files deleted under NonCancellable, since a cancelled
            // context would otherwise stop the cleanup.
            if (throwable is CancellationException) {
                runCatching { appContext.unregisterReceiver(receiver) }
                withContext(NonCancellable + Dispatchers.IO) { deleteExtracted(extracted) }
                throw throwable
            }
            runCatching { appContext.unregisterReceiver(receiver) }
            try {
                onStatus(
                    InstallStatus(
                        message = throwable.message ?: "Install preparation failed.",
                        finished = true,
                    ),
                )
            } finally {
                // The finally block deletes the staging directory even if the status callback
                // itself throws.
                withContext(NonCancellable + Dispatchers.IO) { deleteExtracted(extracted) }
            }
            return
        }
        withContext(NonCancellable + Dispatchers.IO) { deleteExtracted(extracted) }
    }

    /**
     * Compares the text after the last dot, case-insensitively: "App.XAPK" matches, while
     * "archive" yields an empty extension and does not.
     */
    fun isBundleFileName(name: String): Boolean = name.substringAfterLast('.', "")
        .lowercase(Locale.US) in setOf("xapk", "apks", "apkm")

    /**
     * Pairs a ZIP entry with the flattened, sanitized filename used when it is written to disk.
     */
    data class SelectedEntry(val entry: ZipEntry, val outputName: String)

    /**
     * Walks every entry, selecting non-directory ".apk" members and throwing on too many entries,
     * too many parts, name collisions or oversized declared sizes.
     */
    fun collectApkEntries(zip: ZipFile): List<SelectedEntry> {
        val selected = mutableListOf<SelectedEntry>()
        val outputNames = mutableSetOf<String>()
        var entryCount = 0
        var apkBytes = 0L
        zip.entries().asSequence().forEach { entry ->
            if (++entryCount > MAX_ENTRIES) {
                error("This bundle contains more than $MAX_ENTRIES archive entries.")
            }
            if (!entry.isDirectory && entry.name.endsWith(".apk", ignoreCase = true)) {
                if (selected.size >= MAX_APK_PARTS) error("This bundle contains more than $MAX_APK_PARTS APK parts.")
                val outputName = sanitizeApkName(entry.name)
                // Names are compared lowercased, so "Base.apk" and "dir/base.apk" count as a
                // collision and stop the scan.
                if (!outputNames.add(outputName.lowercase(Locale.US))) {
                    error("APK member names collide after safe normalization.")
                }
                // An unknown size of -1 passes this check; the extraction loop still enforces the
                // byte limits as data is read.
                check(entry.size <= MAX_APK_BYTES) {
                    "$outputName exceeds the 1 GiB per-file limit."
                }
                if (entry.size >= 0L) {
                    // Written as a subtraction so the sum never overflows: with 1.5 GiB already
                    // counted and a 0.75 GiB entry, 2 − 0.75 = 1.25 GiB is below 1.5 GiB, so the
                    // set is rejected.
                    if (apkBytes > MAX_TOTAL_APK_BYTES - entry.size) {
                        error("The APK set exceeds the 2 GiB expanded limit.")
                    }
                    apkBytes += entry.size
                }
                selected += SelectedEntry(entry, outputName)
            }
        }
        return selected
    }

    /**
     * Copies the source into a private directory and, for bundles, extracts each APK member next
     * to that copy; on any failure, cancellation included, the whole directory is deleted before
     * rethrowing.
     */
    private suspend fun prepareApks(
        path: String,
        cacheDir: File,
        onStatus: (InstallStatus) -> Unit,
    ): ExtractedApks {
        val source = File(path)
        val snapshot = snapshotSource(source)
        // An empty file fails here as well as one larger than 2 GiB.
        require(snapshot.size in 1..MAX_TOTAL_APK_BYTES.toLong()) {
            "The package exceeds the 2 GiB preparation limit."
        }
        val isDirectApk = path.endsWith(".apk", ignoreCase = true)
        // A file ending in ".apk" is installed directly, so it must meet the single-file limit
        // rather than only the bundle limit.
        require(!isDirectApk || snapshot.size <= MAX_APK_BYTES) {
            "The APK exceeds the 1 GiB per-file limit."
        }
        pruneStaleCache(cacheDir)
        // Requires room for the full copy plus a 32 MiB margin; pruning runs first so freed space
        // is counted.
        require(cacheDir.usableSpace > snapshot.size + 32L * 1024L * 1024L) {
            "Not enough private cache space to create a stable package snapshot."
        }

        // The "xapk_" prefix is what pruneStaleCache looks for on later runs.
        val directory = File(cacheDir, "xapk_${System.nanoTime()}")
        require(directory.mkdir()) { "Fylo could not create a private package cache." }
        val snapshotFile = File(directory, if (isDirectApk) "selected.apk" else "selected.bundle")
        val outputFiles = mutableListOf<File>()
        try {
            copySnapshot(source, snapshot, snapshotFile)
            // A direct APK needs no extraction: its snapshot is the only file to install.
            if (isDirectApk) {
                return ExtractedApks(files = listOf(snapshotFile), temporaryDirectory = directory)
            }

            // Central-directory metadata is validated first, so APK members flagged encrypted,
            // symlinked or unsafe are refused before ZipFile opens any data.
            val reader = ArchivePreviewReader(
                maxEntries = MAX_ENTRIES,
                maxCentralDirectoryBytes = MAX_ZIP_METADATA_BYTES,
            )
            reader.readZipContainer(snapshotFile.absolutePath).getOrElse { throwable ->
                throw IllegalArgumentException(
                    "Bundle ZIP metadata was rejected: ${throwable.message ?: "invalid central directory"}",
                    throwable,
                )
            }.entries.forEach { entry ->
                require(
                    !entry.name.endsWith(".apk", ignoreCase = true) ||
                        (!entry.isEncrypted && !entry.isSymlink && !entry.isUnsafe),
                ) {
                    "An APK member is encrypted, symbolic, colliding, or uses an unsafe path."
                }
            }

            // Opens the private snapshot, not the source path, so the bytes extracted are exactly
            // those that were checked.
            ZipFile(snapshotFile).use { zip ->
                val entries = collectApkEntries(zip)
                require(entries.isNotEmpty()) { "This bundle does not contain APK files." }
                // Sums declared sizes, treating unknown ones as 0, to test free space before any
                // member is written.
                val expandedBytes = entries.fold(0L) { total, selected ->
                    val next = selected.entry.size.coerceAtLeast(0L)
                    if (total > MAX_TOTAL_APK_BYTES - next) {
                        error("The APK set exceeds the 2 GiB expanded limit.")
                    }
                    total + next
                }
                require(directory.usableSpace > expandedBytes + 32L * 1024L * 1024L) {
                    "Not enough private cache space to stage this APK set."
                }
                var totalWritten = 0L
                // Progress is the fraction of finished parts: the second of three parts reports
                // "2/3" at 1/3 ≈ 0.33.
                entries.forEachIndexed { index, selected ->
                    coroutineContext.ensureActive()
                    onStatus(
                        InstallStatus(
                            "Extracting APKs… ${index + 1}/${entries.size}",
                            index.toFloat() / entries.size.coerceAtLeast(1),
                        ),
                    )
                    val output = File(directory, selected.outputName)
                    // Fails if a file with this name already exists, guarding against two members
                    // resolving to the same output.
                    require(output.parentFile == directory && !output.exists()) {
                        "APK member names collide."
                    }
                    var entryBytes = 0L
                    zip.getInputStream(selected.entry).use { input ->
                        input.buffered(256 * 1024).use { source ->
                            output.outputStream().buffered(256 * 1024).use { target ->
                                val buffer = ByteArray(256 * 1024)
                                while (true) {
                                    coroutineContext.ensureActive()
                                    val read = source.read(buffer)
                                    if (read < 0) break
                                    // Both checks compare against what remains of the budget, so
                                    // the data that has actually been read cannot exceed 1 GiB per
                                    // part or 2 GiB overall, whatever the declared sizes say.
                                    check(read <= MAX_APK_BYTES - entryBytes) {
                                        "${selected.outputName} exceeds the 1 GiB per-file limit."
                                    }
                                    check(read <= MAX_TOTAL_APK_BYTES - totalWritten) {
                                        "The APK set exceeds the 2 GiB expanded limit."
                                    }
                                    target.write(buffer, 0, read)
                                    entryBytes += read
                                    totalWritten += read
                                }
                            }
                        }
                    }
                    // When a size was declared, the bytes written must match it exactly; unknown
                    // sizes skip this check.
                    check(selected.entry.size < 0 || entryBytes == selected.entry.size) {
                        "${selected.outputName} changed size while it was read."
                    }
                    // A member that decompresses to zero bytes is rejected, matching the check
                    // installApks applies later.
                    require(entryBytes > 0) { "${selected.outputName} is empty." }
                    outputFiles += output
                }
            }
            onStatus(InstallStatus("APKs extracted", 1f))
            return ExtractedApks(files = outputFiles, temporaryDirectory = directory)
        } catch (throwable: Throwable) {
            // Files written so far live in the directory, so deleting it removes partial output
            // too.
            deleteExtracted(ExtractedApks(files = outputFiles, temporaryDirectory = directory))
            throw throwable
        }
    }

    /**
     * Requires an absolute path to a readable regular file without following symlinks, then reads
     * its size, modification time and optional file key.
     */
    @Throws(IOException::class)
    private fun snapshotSource(source: File): SourceSnapshot {
        val path = source.toPath()
        require(path.isAbsolute && Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && Files.isReadable(path)) {
            "The package is not a readable regular file."
        }
        val attributes = Files.readAttributes(
            path,
            BasicFileAttributes::class.java,
            LinkOption.NOFOLLOW_LINKS,
        )
        return SourceSnapshot(
            size = attributes.size(),
            lastModifiedMillis = attributes.lastModifiedTime().toMillis(),
            fileKey = attributes.fileKey()?.toString(),
        )
    }

    /**
     * Copies the source into target and fails if the data grew during the copy or if size,
     * modification time or file key differ afterwards.
     */
    private suspend fun copySnapshot(source: File, before: SourceSnapshot, target: File) {
        val copied = Files.newInputStream(
            source.toPath(),
            StandardOpenOption.READ,
            LinkOption.NOFOLLOW_LINKS,
        ).buffered(256 * 1024).use { input ->
            target.outputStream().buffered(256 * 1024).use { output ->
                val buffer = ByteArray(256 * 1024)
                var total = 0L
                while (true) {
                    coroutineContext.ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Stops as soon as more bytes arrive than the recorded size, so a growing file
                    // is never copied past its original length.
                    check(total <= before.size - read) { "The selected package changed while snapshotting." }
                    output.write(buffer, 0, read)
                    total += read
                }
                total
            }
        }
        val after = snapshotSource(source)
        // A file key missing on either side skips that one comparison; size and modification time
        // must still match.
        require(
            copied == before.size &&
                after.size == before.size &&
                after.lastModifiedMillis == before.lastModifiedMillis &&
                (before.fileKey == null || after.fileKey == null || before.fileKey == after.fileKey),
        ) { "The selected package changed while snapshotting; try again." }
        // Confirms the bytes reported written actually reached the snapshot file on disk.
        require(target.length() == copied) { "The private package snapshot is incomplete." }
    }

    /**
     * Opens one full-install session, streams every APK into it under a numbered name and commits
     * with a broadcast to the given action; an uncommitted session is abandoned on failure.
     */
    private suspend fun installApks(
        context: Context,
        apks: List<File>,
        action: String,
        onStatus: (InstallStatus) -> Unit,
    ) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // Rechecks each staged file's length on disk and sums them, with the same overflow-free
        // comparison, for the session's size hint.
        var declaredBytes = 0L
        apks.forEach { apk ->
            require(apk.length() in 1..MAX_APK_BYTES) {
                "An APK is empty or over the per-file limit."
            }
            require(declaredBytes <= MAX_TOTAL_APK_BYTES - apk.length()) {
                "The APK set exceeds the 2 GiB limit."
            }
            declaredBytes += apk.length()
        }
        params.setSize(declaredBytes)
        val sessionId = installer.createSession(params)
        // Set only after commit returns, so the catch abandons only sessions that were never
        // handed to the system.
        var committed = false
        try {
            installer.openSession(sessionId).use { session ->
                var copied = 0L
                apks.forEachIndexed { index, apk ->
                    val shortName = "package_${index.toString().padStart(3, '0')}.apk"
                    // Each part is written as package_000.apk, package_001.apk and so on, so the
                    // names in the session never depend on member names from the archive.
                    session.openWrite(shortName, 0L, apk.length()).use { output ->
                        apk.inputStream().buffered(256 * 1024).use { input ->
                            val buffer = ByteArray(256 * 1024)
                            while (true) {
                                coroutineContext.ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                copied += read
                                // Percent over all parts: 512 MiB copied of a 2 GiB total reports
                                // 25% and 0.25; coerceAtLeast(1) keeps the division defined.
                                onStatus(
                                    InstallStatus(
                                        "Preparing install… ${copied * 100 / declaredBytes.coerceAtLeast(1)}%",
                                        (copied.toDouble() / declaredBytes.coerceAtLeast(1)).toFloat()
                                            .coerceIn(0f, 1f),
                                    ),
                                )
                            }
                        }
                        // Flushes the written part to storage before its stream is closed.
                        session.fsync(output)
                    }
                }
                onStatus(InstallStatus("Waiting for the system installer…"))
                // Limiting the intent to this package keeps the status broadcast inside the app.
                val callback = Intent(action).setPackage(context.packageName)
                // From Android 12 a PendingIntent must state mutability, and it must be mutable so
                // the installer can add its status extras.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        PendingIntent.FLAG_MUTABLE
                    } else {
                        0
                    })
                // Using sessionId as the request code keeps each session's PendingIntent separate.
                session.commit(
                    PendingIntent.getBroadcast(context, sessionId, callback, flags).intentSender,
                )
                committed = true
            }
        } catch (throwable: Throwable) {
            // A session that never reached commit is abandoned after it has been closed.
            if (!committed) runCatching { installer.abandonSession(sessionId) }
            throw throwable
        }
    }

    /**
     * Registers a non-exported receiver for the action and maps installer results to statuses; it
     * unregisters itself on every final outcome but stays for a confirmation request, since the
     * real result follows.
     */
    private fun registerStatusReceiver(
        context: Context,
        action: String,
        onStatus: (InstallStatus) -> Unit,
    ): BroadcastReceiver {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                // -1 is a fallback for a missing extra and ends up in the generic failure branch.
                when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)) {
                    // The system needs the user's consent, so the confirmation activity it
                    // supplies is launched from this receiver.
                    PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                        val confirmIntent =
                            IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
                        if (confirmIntent == null) {
                            onStatus(
                                InstallStatus(
                                    message = "The system installer did not provide a confirmation screen.",
                                    finished = true,
                                ),
                            )
                            runCatching { receiverContext.unregisterReceiver(this) }
                            return
                        }
                        confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // NEW_TASK is added first because a receiver context has no activity task
                        // to start from.
                        val launch = runCatching { receiverContext.startActivity(confirmIntent) }
                        if (launch.isSuccess) {
                            onStatus(InstallStatus("Confirm or cancel the install in the system dialog…"))
                        }
                        launch.exceptionOrNull()?.let { throwable ->
                            onStatus(
                                InstallStatus(
                                    message = throwable.message
                                        ?: "The system install confirmation could not be opened.",
                                    finished = true,
                                ),
                            )
                            runCatching { receiverContext.unregisterReceiver(this) }
                        }
                    }
                    // Success is the only path that reports success = true.
                    PackageInstaller.STATUS_SUCCESS -> {
                        onStatus(InstallStatus("Installed", finished = true, success = true))
                        runCatching { receiverContext.unregisterReceiver(this) }
                    }
                    else -> {
                        // Any other status, including cancelled or failed, reports the installer's
                        // own message when it is not blank.
                        onStatus(
                            InstallStatus(
                                message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                                    ?.takeIf { it.isNotBlank() }
                                    ?: "Install cancelled or failed.",
                                finished = true,
                            ),
                        )
                        runCatching { receiverContext.unregisterReceiver(this) }
                    }
                }
            }
        }
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(action),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        return receiver
    }

    /**
     * Flattens a ZIP member path to a plain filename: for example "splits/my app!.apk" becomes
     * "my_app.apk", since the space and "!" become underscores and the trailing underscore is
     * trimmed.
     */
    private fun sanitizeApkName(rawName: String): String {
        require(rawName.length in 1..4096) { "An APK member name is empty or overlong." }
        // Rejects ASCII control codes, DEL and the bidirectional marks listed above.
        require(rawName.none { it.code < 0x20 || it.code == 0x7f || it in BIDI_CONTROL_CHARS }) {
            "An APK member name contains control characters."
        }
        val normalized = rawName.replace('\\', '/')
        // Backslashes are made into slashes first, so "\x.apk", "/x.apk" and "C:/x.apk" are all
        // refused as absolute paths.
        require(!normalized.startsWith('/') && !(normalized.length >= 3 && normalized[1] == ':' && normalized[0].isLetter())) {
            "An APK member uses an absolute path."
        }
        // Any ".." segment is refused, even though only the last path segment is kept.
        require(normalized.split('/').none { it == ".." }) { "An APK member attempts path traversal." }
        val base = normalized.substringAfterLast('/')
        require(base.endsWith(".apk", ignoreCase = true)) { "An APK member has an invalid extension." }
        // Keeps letters, digits, dots, underscores and hyphens, trims those separators from the
        // ends and caps the stem at 156 characters.
        val readable = base.dropLast(4)
            .map { character ->
                if (character.isLetterOrDigit() || character in "._-") character else '_'
            }
            .joinToString("")
            .trim('.', '_', '-')
            .take(156)
        // A stem made only of separators, such as "__.apk", is empty after trimming and is
        // refused.
        require(readable.isNotBlank()) { "An APK member has no safe filename." }
        return "$readable.apk"
    }
}
