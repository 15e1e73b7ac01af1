package com.elmedor.fylofilemanager.data.vault

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import unnamed.FileNameValidator
import unnamed.MediaStoreSync
import unnamed.TransferProgress
import unnamed.VaultItem
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.GeneralSecurityException
import kotlin.math.absoluteValue

/**
 * App-private vault: each moved-in entry is renamed to an opaque id and its metadata written
 * to an index (fields joined by U+0001). With encryption on, moved-in files are sealed by
 * [VaultCipher].
 */
class VaultRepository(context: Context, internal val mediaStoreSync: MediaStoreSync) {

    /**
     * The application context is held so the repository, which outlives screens, doesn't keep an
     * activity alive.
     */
    private val context = context.applicationContext
    private val vaultDir = File(this.context.filesDir, "vault")
    private val filesDir = File(vaultDir, "files")
    private val indexFile = File(vaultDir, "index")
    private val indexBackupFile = File(vaultDir, "index.bak")
    private val encryptionFlagFile = File(vaultDir, "encryption")
    private val cipher = VaultCipher()

    /** Decrypted working copies for viewing. */
    private val openCacheDir = File(this.context.cacheDir, "vault-open")

    /** Long-lived scope for work that must outlive the screen that started it. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Per-id in-flight decryptions, shared by concurrent callers. */
    private val materializeJobs = HashMap<String, Deferred<File>>()

    /**
     * Guards materializeJobs, convertJobs and moveOutJobs.
     */
    private val lock = Any()

    /** Per-id in-flight upgrades to the segmented format. */
    private val convertJobs = HashMap<String, Deferred<Unit>>()

    /** Runs upgrades one at a time. */
    private val upgradeMutex = Mutex()

    /** Runs index read-modify-writes (moveIn, moveOut) one at a time. */
    private val indexMutex = Mutex()

    /** In-flight move-outs per id: a second call joins the running job. */
    private val moveOutJobs = HashMap<String, Deferred<Unit>>()

    /**
     * One slot is shared by every transfer, so concurrent transfers overwrite each other's
     * progress.
     */
    internal val progressState = MutableStateFlow<TransferProgress?>(null)

    /** Current encrypt/decrypt progress for the UI to show; null when idle. */
    val progress: StateFlow<TransferProgress?> = progressState.asStateFlow()

    // Mirrors the encryption flag file.
    private val encryptionEnabledState = MutableStateFlow(encryptionFlagFile.exists())

    /** Whether new moves are sealed in place (mirrors the encryption flag file). */
    val encryptionEnabled: StateFlow<Boolean> = encryptionEnabledState.asStateFlow()

    /** Whether the cipher's key is ready on this device. */
    fun isEncryptionActive(): Boolean = cipher.isKeyReady()

    /** On-disk location of the vault entry with [id]. */
    fun fileFor(id: String): File = File(filesDir, id)

    /** Whether [item] is an encrypted file already stored in the segmented format. */
    fun isSegmented(item: VaultItem): Boolean =
        item.encrypted && !item.isDirectory && cipher.isSegmentedFile(fileFor(item.id))

    /**
     * Reads the index from disk on the calling thread.
     */
    fun findItem(id: String): VaultItem? = loadIndex().find { it.id == id }

    /** Newest first. */
    suspend fun list(): List<VaultItem> = withContext(Dispatchers.IO) {
        loadIndex().sortedByDescending { it.addedAt }
    }

    /** Children of a browsable item for folder navigation, or null when [relativePath]
     *  does not resolve to a directory inside the item (empty list when it is an empty folder). */
    suspend fun listFolder(item: VaultItem, relativePath: String): List<File>? =
        withContext(Dispatchers.IO) {
            val dir = resolveChild(item, relativePath)
            if (dir == null || !dir.isDirectory) null
            // Folders sort first, then by name.
            else dir.listFiles()?.sortedWith(compareBy<File> { !it.isDirectory }.thenBy { it.name.lowercase() })
                ?: emptyList()
        }

    /**
     * Plaintext file for [item]: folders and unencrypted entries are returned in place; encrypted
     * ones are decrypted into the open cache, reusing a still-current copy. Failure (key
     * unavailable, I/O error) is a `Result.failure`.
     *
     * One decryption job per item is shared with concurrent callers; every call awaits the
     * running job, and cancellation reaches only the caller's await, never the shared decryption.
     */
    suspend fun materialize(item: VaultItem): Result<File> = runCatching {
        // These paths point straight into the vault; no cache copy is made.
        if (item.isDirectory || !item.encrypted) return@runCatching fileFor(item.id)
        cachedDecrypted(item)?.let { return@runCatching it }
        // Entries are keyed by item id, so two concurrent calls for one item share a single
        // decryption. An entry that is no longer active (finished or cancelled) is replaced by a
        // new job. The new job re-checks the cache first, so a finished one costs little.
        val job = synchronized(lock) {
            materializeJobs[item.id]?.takeIf { it.isActive }
                ?: scope.async { decryptForViewing(item) }
                    .also { materializeJobs[item.id] = it }
        }
        // Identity-checked cleanup: a canceller's removal must not eject a newer caller's job.
        try {
            job.await()
        } finally {
            // Removal happens only once the job has completed. A caller cancelled mid-decryption
            // leaves the entry in place, so the next caller joins the still-running job instead of
            // starting a second one.
            synchronized(lock) { if (materializeJobs[item.id] === job && job.isCompleted) materializeJobs.remove(item.id) }
        }
    }

    /** Cancels in-flight decryptions and drops every decrypted working copy. */
    suspend fun discardPlaintext() {
        withContext(Dispatchers.IO) {
            val jobs = synchronized(lock) {
                // The map is snapshotted and cleared under the lock. A materialize call after this
                // point starts a fresh job rather than joining one that is about to be cancelled.
                materializeJobs.values.toList().also { materializeJobs.clear() }
            }
            jobs.forEach { it.cancel() }
            runCatching { jobs.joinAll() } // let cancelled decryptions settle before deleting their output
            clearOpenCacheDir()
        }
    }

    /** Deletes the decrypted working copies. */
    fun clearOpenCache() {
        clearOpenCacheDir()
    }

    private fun clearOpenCacheDir() {
        runCatching { openCacheDir.deleteRecursively() }
    }

    /** Enabling does nothing while the cipher's key isn't ready. */
    fun setEncryptionEnabled(enabled: Boolean) {
        // The folder must exist before the flag file can be written.
        vaultDir.mkdirs()
        if (enabled) {
            if (!cipher.isKeyReady()) return
            runCatching { encryptionFlagFile.writeText("1") }
        } else {
            runCatching { encryptionFlagFile.delete() }
        }
        // The state is read back from disk, so a failed write or delete leaves it matching the
        // file.
        encryptionEnabledState.value = encryptionFlagFile.exists()
    }

    /** Moves the paths into the vault; returns how many entries were indexed. Per item, so a
     *  partial failure keeps the successes; fails only when nothing moved and some item failed,
     *  with that item's message (see [errorMessage]). */
    suspend fun moveIn(paths: List<String>): Result<Int> = withContext(Dispatchers.IO) { indexMutex.withLock { runCatching {
        filesDir.mkdirs()
        val items = loadIndex().toMutableList()
        var moved = 0
        val failures = ArrayList<String>()
        val movedPaths = ArrayList<String>()

        paths.forEachIndexed { index, path ->
            val source = File(path)
            if (!source.exists()) {
                failures += "\"${File(path).name}\" no longer exists."
                return@forEachIndexed
            }
            // The id looks like "<millis>-<index>-<path hash>". The list index keeps ids from one
            // call distinct even within the same millisecond.
            val id = "${System.currentTimeMillis()}-$index-${source.absolutePath.hashCode().absoluteValue}"
            val target = File(filesDir, id)
            val isDirectory = source.isDirectory
            val sizeBytes = if (isDirectory) folderSize(source) else source.length()
            // Folders are never encrypted. The key is re-checked per item, so a key that becomes
            // unavailable mid-batch falls back to a plain move.
            val encrypt = encryptionEnabledState.value && !isDirectory && cipher.isKeyReady()
            // For a batch of 3, the second item is position 2 of 3. A single move uses 0/0, so no
            // "n of m" is shown.
            val position = if (paths.size > 1) index + 1 else 0
            val itemCount = if (paths.size > 1) paths.size else 0
            // Set once a folder is copied whole; its delete may then fail partway, so the copy stays.
            var folderCopied = false
            val outcome = runCatching {
                if (encrypt) {
                    val name = source.name
                    progressState.value = TransferProgress("Encrypting", name, 0L, sizeBytes, position, itemCount)
                    try {
                        cipher.encryptFile(source, target, reporter(sizeBytes, "Encrypting", name, position, itemCount))
                    } finally {
                        progressState.value = null
                    }
                    require(target.length() > 0L) { "Encrypting \"${source.name}\" produced no data." }
                } else if (!source.renameTo(target)) {
                    // Rename can fail (cross-volume, open handles): copy instead, and delete the
                    // source only once the copy is known complete.
                    val name = source.name
                    progressState.value = TransferProgress("Moving to vault", name, 0L, sizeBytes, position, itemCount)
                    try {
                        val report = reporter(sizeBytes, "Moving to vault", name, position, itemCount)
                        if (isDirectory) copyDirectory(source, target, report) else copyFile(source, target, report)
                    } finally {
                        progressState.value = null
                    }
                    require(target.exists()) { "Copying \"${source.name}\" into the vault failed." }
                    folderCopied = isDirectory
                }
                // After a successful rename the source is already gone, so this passes. After an
                // encryption or copy, a failed delete throws, and the failure branch below removes
                // the vault copy, unless a folder's copy is kept and indexed.
                check(!source.exists() || source.deleteRecursively()) {
                    "\"${source.name}\" was copied into the vault but couldn't be removed from its original folder, so the move was undone. Close anything using the file and try again."
                }
            }
            val failure = outcome.exceptionOrNull()
            if (failure != null && !folderCopied) {
                // Only the entry produced in filesDir is deleted, recursively for folders.
                target.deleteRecursively()
                failures += errorMessage(source.name, failure)
                return@forEachIndexed
            }
            // addedAt is taken when the move finishes, not when the id was made.
            items += VaultItem(
                id = id,
                originalPath = source.absolutePath,
                name = source.name,
                addedAt = System.currentTimeMillis(),
                isDirectory = isDirectory,
                sizeBytes = sizeBytes,
                encrypted = encrypt,
            )
            moved++
            movedPaths += source.absolutePath
            runCatching { writeIndex(items) } // commit per item so earlier moves survive a later failure
        }
        // Unlike the per-item commit, an error here is not caught and turns the whole result into
        // a failure.
        writeIndex(items)
        // These are the original paths, which no longer hold the moved files.
        mediaStoreSync.scanFiles(movedPaths)
        // For example, with 3 paths, 1 moved and 2 failing, the result is 1. With none moved, the
        // first failure's message is thrown. An empty list gives 0.
        when {
            moved > 0 -> moved
            failures.isNotEmpty() -> throw IllegalStateException(failures.first())
            else -> 0
        }
    } } }

    /** Moves items into the vault from the long-lived [scope], so a move survives navigating
     *  away. [onResult] receives a user-facing message on the main thread. */
    fun moveInDetached(paths: List<String>, onResult: (String) -> Unit) {
        // moveIn returns a Result, so failures are reported through onResult. The SupervisorJob
        // keeps a failure from cancelling other work on the scope.
        scope.launch {
            val result = moveIn(paths)
            val error = result.exceptionOrNull()
            val message = when {
                error != null -> error.message ?: "Couldn't move into the vault."
                else -> when (val moved = result.getOrThrow()) {
                    0 -> "Nothing was moved to the vault."
                    1 -> "Moved to vault"
                    else -> "Moved $moved items to vault"
                }
            }
            withContext(Dispatchers.Main) { onResult(message) }
        }
    }

    /**
     * Original location is taken from the index entry. Encrypted items are decrypted next to
     * their original path (under a free name when that one is taken), then the encrypted copy is
     * deleted; unencrypted items move back by rename, or by copy and delete when that fails.
     * The entry is removed only once the file is restored.
     *
     * Runs on [scope], so cancelling the caller does not cancel an in-flight move.
     */
    suspend fun moveOut(id: String): Result<Unit> = runCatching {
        val job = synchronized(lock) {
            moveOutJobs[id]?.takeIf { it.isActive }
                ?: scope.async { indexMutex.withLock { moveOutNow(id) } }.also { moveOutJobs[id] = it }
        }
        try {
            job.await() // rethrows the move's error to whoever awaits
        } finally {
            synchronized(lock) { if (moveOutJobs[id] === job && job.isCompleted) moveOutJobs.remove(id) }
        }
    }

    private suspend fun moveOutNow(id: String) {
        withContext(Dispatchers.IO) {
            val index = loadIndex().toMutableList()
            // An id missing from the index ends the move quietly, which the caller sees as
            // success.
            val item = index.find { it.id == id } ?: return@withContext
            val encryptedFile = File(filesDir, item.id)
            val deviceFile = File(item.originalPath)
            val originalParent = deviceFile.parentFile
            if (originalParent == null) {
                throw IllegalStateException("Original location is gone.")
            }
            originalParent.mkdirs()
            val targetName = FileNameValidator.availableName(originalParent.absolutePath, item.name)

            val target = File(originalParent, targetName)
            val moved = if (item.encrypted) {
                val outcome = runCatching {
                    // Sized from the index: reading the plaintext's length needs a full decryption pass.
                    progressState.value = TransferProgress("Moving out", item.name, 0L, item.sizeBytes, 0, 0)
                    try {
                        cipher.decryptFile(encryptedFile, target, reporter(item.sizeBytes, "Moving out", item.name, 0, 0))
                    } finally {
                        progressState.value = null
                    }
                    require(target.exists()) { "Decrypted output is missing." }
                    // The delete's result becomes the outcome. If the vault copy can't be removed,
                    // the restored plaintext is deleted below and the move fails, so the file
                    // never ends up both restored and still in the vault.
                    encryptedFile.delete() // only the copy we restored from
                }
                // Any exception from the export or the checks counts as not moved.
                outcome.getOrDefault(false).also {
                    // Leave no half-extracted plaintext on integrity/key failures.
                    if (!it) target.delete()
                }
            } else if (encryptedFile.renameTo(target)) {
                true
            } else {
                val outcome = runCatching {
                    progressState.value = TransferProgress("Moving out", item.name, 0L, item.sizeBytes, 0, 0)
                    try {
                        // Folders keep their tree, so copy + delete rather than rename.
                        val report = reporter(item.sizeBytes, "Moving out", item.name, 0, 0)
                        // Folder copies report no progress, so the bar stays at 0 until the copy
                        // finishes.
                        if (item.isDirectory) encryptedFile.copyRecursively(target) else copyFile(encryptedFile, target, report)
                    } finally {
                        progressState.value = null
                    }
                    encryptedFile.deleteRecursively() // only the copy we restored from
                }
                outcome.getOrDefault(false)
            }
            if (!moved) {
                throw IOException("Couldn't move \"${item.name}\" out.")
            }
            index.removeAll { it.id == id }
            // Commit only after the file is restored.
            writeIndex(index)
            // Let the media store see the restored file.
            mediaStoreSync.scanFile(target.absolutePath)
        }
    }

    /**
     * Copies ONE entry of a folder item back to the matching place under the item's original
     * location (under a free name when that one is taken): the item itself when [relativePath]
     * is empty, otherwise the entry at that relative path. The vault content stays put.
     * Returns the copy's absolute path.
     */
    suspend fun moveOutOfFolder(
        item: VaultItem,
        relativePath: String,
    ): Result<String> = withContext(Dispatchers.IO) { runCatching {
        val child = resolveChild(item, relativePath)
            ?: throw IllegalArgumentException("\"${item.name}/$relativePath\" isn't in the vault.")
        // An empty relativePath maps to the item's original path, so the copy lands in that path's
        // parent folder. For "b/c.txt" it lands in "<originalPath>/b".
        val destination = File(item.originalPath, relativePath).parentFile
            ?: throw IllegalStateException("Original location is gone.")
        destination.mkdirs()
        val name = FileNameValidator.availableName(destination.absolutePath, child.name)
        val target = File(destination, name)
        try {
            if (child.isDirectory) {
                child.copyRecursively(target)
            } else {
                // Only single files publish progress; folder copies show none.
                progressState.value = TransferProgress("Moving out", child.name, 0L, child.length(), 0, 0)
                copyFile(child, target, reporter(child.length(), "Moving out", child.name, 0, 0))
            }
        } catch (error: Throwable) {
            target.deleteRecursively() // never leave a partial copy to collide with the next name
            throw error
        } finally {
            progressState.value = null
        }
        target.absolutePath
    } }

    /** Progress callback that publishes a [TransferProgress] whenever the whole percentage changes. */
    private fun reporter(sizeBytes: Long, action: String, name: String, position: Int, total: Int): (Long) -> Unit {
        // Each reporter keeps its own last percentage, so at most 101 updates are published per
        // transfer. When sizeBytes is 0 or the index's unknown -1, the percentage stays at 0 and
        // is published once.
        var lastPercent = -1
        return { writtenBytes: Long ->
            val percent = if (sizeBytes > 0L) (writtenBytes * 100 / sizeBytes).toInt() else 0
            if (percent != lastPercent) {
                lastPercent = percent
                progressState.value = TransferProgress(action, name, writtenBytes, sizeBytes, position, total)
            }
        }
    }

    /** Re-seals a legacy encrypted item in the segmented format. Concurrent calls for one item
     *  share one job, and upgrades run one at a time. */
    suspend fun convertToSegmented(item: VaultItem): Result<Unit> = runCatching {
        val file = File(filesDir, item.id)
        if (!item.encrypted || item.isDirectory || !file.exists() || cipher.isSegmentedFile(file)) return@runCatching
        val job = synchronized(lock) {
            convertJobs[item.id]?.takeIf { it.isActive }
                ?: scope.async { upgradeMutex.withLock { upgradeItem(item) } }.also { convertJobs[item.id] = it }
        }
        try {
            job.await()
        } finally {
            synchronized(lock) { if (convertJobs[item.id] === job && job.isCompleted) convertJobs.remove(item.id) }
        }
    }

    private fun upgradeItem(item: VaultItem) {
        val file = File(filesDir, item.id)
        // This is re-checked under the mutex because an earlier job may already have upgraded this
        // file while this one waited.
        if (!file.exists() || cipher.isSegmentedFile(file)) return
        val part = File(filesDir, item.id + ".convert")
        val sealed = File(filesDir, item.id + ".sealed")
        // Leftovers from an interrupted earlier run are cleared so they can't be mistaken for this
        // run's output.
        part.delete()
        sealed.delete()
        try {
            // Room for the decrypted part and the resealed copy.
            require(filesDir.usableSpace > file.length() * 2 + 32L * 1024 * 1024) {
                "Not enough free space to upgrade \"${item.name}\". Free up about ${file.length() * 2 / (1024 * 1024)} MB and reopen the vault."
            }
            progressState.value = TransferProgress("Upgrading", item.name, 0L, item.sizeBytes, 0, 0)
            try {
                cipher.decryptLegacyFile(file, part, reporter(item.sizeBytes, "Upgrading", item.name, 0, 0))
            } finally {
                progressState.value = null
            }
            require(part.length() > 0L) { "Upgrading \"${item.name}\" produced no data." }
            // Progress is sized by the decrypted length, which is what the reseal reads.
            progressState.value = TransferProgress("Resealing", item.name, 0L, part.length(), 0, 0)
            try {
                cipher.encryptFile(part, sealed, reporter(part.length(), "Resealing", item.name, 0, 0))
            } finally {
                progressState.value = null
            }
            // Prove the new file before it replaces the only working copy.
            cipher.openSegmentedFile(sealed).use {
                require(it.plaintextSize == part.length()) { "Upgraded \"${item.name}\" doesn't match the original." }
            }
            // The rename is the only step that touches the working file. Any failure before it
            // leaves the legacy file intact.
            require(sealed.renameTo(file)) { "Couldn't replace \"${item.name}\"." }
        } catch (error: Throwable) {
            // Only the half-written resealed copy is removed; the original is never deleted here.
            sealed.delete()
            throw error
        } finally {
            // The decrypted part is plaintext and is removed on every path.
            part.delete()
        }
    }

    /** Streams [source] to [target], reporting the running byte count after each 64 KB chunk. */
    private fun copyFile(source: File, target: File, onProgress: (Long) -> Unit) {
        source.inputStream().buffered().use { input ->
            target.outputStream().buffered().use { output ->
                val buffer = ByteArray(64 * 1024)
                var writtenBytes = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    writtenBytes += read
                    onProgress(writtenBytes)
                }
            }
        }
    }

    /** Copies a folder tree, reporting bytes written across the whole tree and keeping each
     *  file's modification time. */
    private fun copyDirectory(source: File, target: File, onProgress: (Long) -> Unit) {
        // One buffer is reused for every file in the tree.
        val buffer = ByteArray(64 * 1024)
        var writtenBytes = 0L
        for (file in source.walkTopDown()) {
            // Each file keeps its path relative to source, so "<source>/a/b.txt" becomes
            // "<target>/a/b.txt".
            val destination = if (file == source) target else File(target, file.relativeTo(source).path)
            if (file.isDirectory) {
                if (!destination.isDirectory && !destination.mkdirs()) throw IOException("Couldn't create \"${destination.name}\" in the vault.")
                continue
            }
            destination.parentFile?.mkdirs()
            file.inputStream().buffered().use { input ->
                destination.outputStream().buffered().use { output ->
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        writtenBytes += read
                        onProgress(writtenBytes)
                    }
                }
            }
            // Only files keep their modification time; created folders get the current time.
            destination.setLastModified(file.lastModified())
        }
    }

    /**
     * Decrypts [item] into the open-cache for viewing. Writes a unique `*.part`, validates the
     * decryption succeeded (non-empty) and only THEN renames over the real name — so an
     * integrity/key failure never leaves a valid-looking empty file posing as the content, and a
     * prior good copy is never destroyed before its replacement is confirmed.
     */
    private fun decryptForViewing(item: VaultItem): File {
        val encrypted = File(filesDir, item.id)
        if (!encrypted.exists()) {
            throw IllegalStateException("\"${item.name}\" is missing from the vault.")
        }
        cachedDecrypted(item)?.let { return it }
        val target = File(File(openCacheDir, item.id), item.name)
        target.parentFile?.mkdirs()
        // The margin assumes the plaintext is about the size of the ciphertext, plus 32 MB.
        check(openCacheDir.usableSpace > encrypted.length() + 32L * 1024 * 1024) {
            "Not enough free space to open \"${item.name}\"."
        }
        // The nanoTime suffix keeps a concurrent or leftover part file from colliding with this
        // one.
        val part = File(target.parentFile, target.name + ".${System.nanoTime()}.part")
        try {
            progressState.value = TransferProgress("Decrypting", item.name, 0L, item.sizeBytes, 0, 0)
            try {
                cipher.decryptFile(encrypted, part, reporter(item.sizeBytes, "Decrypting", item.name, 0, 0))
            } finally {
                progressState.value = null
            }
            require(part.length() > 0L) { "Decrypting \"${item.name}\" produced no data." }
            target.delete() // only once the replacement is known good
            require(part.renameTo(target)) { "Couldn't prepare \"${item.name}\" for viewing." }
        } finally {
            part.delete() // no-op after a successful rename; cleanup on any failure path
        }
        return target
    }

    /** A previous decryption is reused only when it is non-empty and at least as new as the
     *  ciphertext. */
    private fun cachedDecrypted(item: VaultItem): File? {
        val encrypted = File(filesDir, item.id)
        val cached = File(File(openCacheDir, item.id), item.name)
        // The copy is treated as stale when the ciphertext is newer. For example, after
        // convertToSegmented renames a freshly sealed file over the entry, its newer timestamp
        // forces the next open to decrypt again.
        return cached.takeIf { it.isFile && it.length() > 0L && it.lastModified() >= encrypted.lastModified() }
    }

    /** Entry inside a folder item at [relativePath] (the item itself when blank); null for
     *  non-folder items and for paths that escape the item's folder. */
    private fun resolveChild(item: VaultItem, relativePath: String): File? {
        if (!item.isDirectory) return null
        val root = fileFor(item.id)
        val child = if (relativePath.isBlank()) root else File(root, relativePath)
        return runCatching {
            // Canonical paths resolve ".." and symlinks, so a relativePath like "../other"
            // resolves outside the root and is rejected.
            val rootPath = root.canonicalPath
            val childPath = child.canonicalPath
            // The separator is appended so that a sibling whose name merely starts with the root's
            // (root "…/17-0-5", child "…/17-0-55") is not accepted.
            if (childPath == rootPath || childPath.startsWith(rootPath + File.separator)) child else null
        }.getOrNull()
    }

    /** Total size of the regular files under [root]; 0 when it can't be walked. */
    private fun folderSize(root: File): Long =
        runCatching { root.walkTopDown().filter(File::isFile).sumOf(File::length) }.getOrDefault(0L)

    /** `content://` URI for [item]'s file, for sharing out of the app. */
    fun contentUri(item: VaultItem): String =
        VaultContentProvider.buildUri(context, item.id).toString()

    /** Parses one index file; empty when it is missing or unreadable. */
    private fun readIndex(indexFile: File): List<VaultItem> {
        if (!indexFile.exists()) return emptyList()
        return runCatching {
            indexFile.readLines().mapNotNull { line ->
                if (line.isBlank()) return@mapNotNull null
                val parts = line.split(FIELD_SEP)
                // Lines with fewer than six fields are skipped. A six-field line reads as
                // unencrypted.
                if (parts.size < 6) return@mapNotNull null
                VaultItem(
                    id = parts[0],
                    originalPath = parts[1],
                    name = parts[2],
                    addedAt = parts[3].toLongOrNull() ?: 0L,
                    isDirectory = parts[4].toBooleanStrictOrNull() ?: false,
                    sizeBytes = parts[5].toLongOrNull() ?: -1L,
                    encrypted = parts.getOrNull(6)?.toBooleanStrictOrNull() ?: false,
                )
            }
        }.getOrElse { emptyList() }
    }

    /** Empty while it can't be read. When the index is empty but files remain in the vault,
     *  the previous generation is restored. */
    private fun loadIndex(): List<VaultItem> {
        val current = readIndex(indexFile)
        if (current.isNotEmpty()) return current
        // An index that is missing or unreadable while files are still on disk: restore the
        // previous generation rather than report an empty vault.
        val orphaned = filesDir.listFiles()
        // With no files on disk, an empty index really means an empty vault.
        if (orphaned.isNullOrEmpty()) return current
        return readIndex(indexBackupFile).also { if (it.isNotEmpty()) runCatching { writeIndex(it) } }
    }

    private fun writeIndex(items: List<VaultItem>) {
        vaultDir.mkdirs()
        val payload = items.joinToString("\n") { item ->
            listOf(item.id, item.originalPath, item.name, item.addedAt, item.isDirectory, item.sizeBytes, item.encrypted)
                .joinToString(FIELD_SEP)
        }
        // Write-then-rename so a crash mid-write never leaves a truncated index behind.
        val tmp = File(vaultDir, "index.new")
        // The sync forces the bytes to storage before the rename makes them the live index.
        FileOutputStream(tmp).use { out ->
            out.write(payload.toByteArray(Charsets.UTF_8))
            out.flush()
            out.fd.sync()
        }
        // Keep the previous generation as a backup.
        if (indexFile.exists()) {
            indexBackupFile.delete()
            indexFile.renameTo(indexBackupFile)
        }
        if (tmp.renameTo(indexFile)) return
        // Rename failed: write the index in place instead.
        runCatching { indexFile.writeText(payload) }
        tmp.delete()
    }

    private fun errorMessage(name: String, failure: Throwable): String {
        val detail = failure.message
        // Deliberate pre-check failures are already phrased for the user.
        if ((failure is IllegalArgumentException || failure is IllegalStateException) && !detail.isNullOrBlank()) {
            return detail
        }
        return when (failure) {
            is GeneralSecurityException -> "Couldn't encrypt \"$name\" — this device's secure key store refused the operation. Turn advanced encryption off to move it in unencrypted."
            is IOException -> "Couldn't move \"$name\" into the vault: ${detail ?: "the file couldn't be read or written"}."
            else -> "Couldn't move \"$name\" into the vault."
        }
    }

    // Reached by MoveOutOfFolderContinuation.
    internal fun resolveChildOf(item: VaultItem, relativePath: String): File? = resolveChild(item, relativePath)
    internal fun folderSizeOf(root: File): Long = folderSize(root)
    internal fun copyFileOf(source: File, target: File, onProgress: (Long) -> Unit) = copyFile(source, target, onProgress)
    internal fun copyDirectoryOf(source: File, target: File, onProgress: (Long) -> Unit) = copyDirectory(source, target, onProgress)
    internal fun loadIndexOf(): List<VaultItem> = loadIndex()
    internal fun writeIndexOf(items: List<VaultItem>) = writeIndex(items)

    companion object {
        /** Field separator in index lines. */
        private const val FIELD_SEP = "\u0001"

    }
}
