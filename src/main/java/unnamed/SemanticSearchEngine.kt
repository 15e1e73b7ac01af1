/*
 * Keeps an on-device vector index of file embeddings and ranks files against a natural-language
 * query by dot product. For each candidate file it builds a text description, passes it through
 * the embedder and stores the vector in an in-memory map keyed by path. The map is loaded lazily
 * from a binary file and saved back through a temp file and a move. Coroutines on one supervisor
 * scope react to model-install and enable-setting changes by starting, cancelling or clearing
 * indexing, with a single tracked indexing job. Every read or write of the record map goes through
 * the mutex, and progress is published as IndexingProgress on a state flow.
 */
package unnamed

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

/**
 * Ties together model management, the embedder, file listing from storage and snippet extraction;
 * the context is used only to reach the application context for the index location.
 */
class SemanticSearchEngine(
    context: Context,
    val modelManager: SemanticModelManager,
    private val embedder: MiniLmSentenceEmbedder,
    private val storage: StorageRepository,
    private val contentSearch: DocumentSearcher,
    private val labs: SettingsHolder
) {
    /**
     * Only the application context is held, so a shorter-lived context passed in is not retained
     * by this long-lived engine.
     */
    private val appContext = context.applicationContext
    /**
     * SupervisorJob lets one child coroutine fail without cancelling the init collectors or other
     * launched work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val mutex = Mutex()
    /**
     * The index lives under noBackupFilesDir, which Android excludes from automatic backup.
     */
    private val indexFile = File(appContext.noBackupFilesDir, "semantic/index/minilm-l6-v2-qint8-v1.bin")
    /**
     * Saves are written here first and then moved over indexFile, so the index path never holds a
     * partly written file.
     */
    private val tempIndexFile = File(indexFile.parentFile, "${indexFile.name}.tmp")
    /**
     * Path-to-record map whose insertion order decides which records saveRecords keeps when it
     * takes the first maxRecords.
     */
    private val records = linkedMapOf<String, EmbeddingRecord>()

    // Record budget scaled to the available heap, kept between 3,000 and 20,000.
    private val maxRecords: Int by lazy {
        (Runtime.getRuntime().maxMemory() * 0.08 / 1856.0).toInt().coerceIn(3000, 20000)
    }
    /**
     * Set after the saved file has been read, or after a clear or rebuild, so later loads skip the
     * disk; volatile lets the unlocked fast check see writes from other threads.
     */
    @Volatile private var isLoaded = false

    private val mutableState = MutableStateFlow(IndexingProgress())
    val state: StateFlow<IndexingProgress> = mutableState.asStateFlow()
    val modelState: StateFlow<DownloadProgress> = modelManager.state
    /**
     * Starts eagerly with the current setting, so value is correct before the settings flow first
     * emits.
     */
    val enabledState: StateFlow<Boolean> = labs.settings
        .map { it.semanticSearchEnabled }
        .stateIn(scope, SharingStarted.Eagerly, labs.currentSettings().semanticSearchEnabled)

    /**
     * Tracks the running build and is reset in buildOrRefreshIndex's finally block; volatile
     * because different coroutines read and replace it.
     */
    @Volatile private var indexJob: Job? = null

    /**
     * Requires both the user setting and the feature flag; callers check model installation
     * separately.
     */
    fun isSearchReady(): Boolean = enabledState.value && FeatureFlags.semanticSearch()

    init {
        // distinctUntilChanged makes this react only to installed/not-installed transitions. On
        // uninstall it waits for the build job to finish before resetting the embedder and
        // deleting the index.
        scope.launch {
            modelManager.state
                .map { it.phase == DownloadPhase.INSTALLED }
                .distinctUntilChanged()
                .collect { installed ->
                    if (installed && isSearchReady()) {
                        ensureIndexed()
                    } else if (!installed) {
                        indexJob?.cancelAndJoin()
                        embedder.reset()
                        clearIndexFiles()
                    }
                }
        }

        // Unlike the install collector, turning the setting off only cancels the job and resets
        // the embedder, leaving the saved index on disk for when it is re-enabled.
        scope.launch {
            enabledState
                .collect { enabled ->
                    if (enabled && FeatureFlags.semanticSearch() && modelManager.isInstalled) {
                        ensureIndexed()
                    } else {
                        // Cancels without waiting; the job's finally block clears indexJob.
                        indexJob?.cancel()
                        if (!enabled) embedder.reset()
                    }
                }
        }
    }

    fun cancelModelDownload() {
        modelManager.cancelDownload()
    }

    fun installOrResumeModel() {
        modelManager.install()
    }

    fun pauseModelDownload() {
        modelManager.pause()
    }

    /**
     * Does nothing when no job is tracked; otherwise it waits for the job to stop writing records,
     * then persists what was embedded so far.
     */
    fun pauseIndexing() {
        val job = indexJob ?: return
        scope.launch {
            job.cancelAndJoin()
            saveRecords()
        }
    }

    /**
     * Returns while a job is active; otherwise it launches an incremental build that keeps
     * unchanged records.
     */
    fun ensureIndexed() {
        if (!isSearchReady() || !modelManager.isInstalled) return
        if (indexJob?.isActive == true) return
        indexJob = scope.launch { buildOrRefreshIndex(forceRebuild = false) }
    }

    /**
     * Full rebuild: waits for the running job, empties the map and marks it loaded so the
     * soon-deleted file is not read back, then starts a forced build.
     */
    fun rebuildIndex() {
        if (!isSearchReady() || !modelManager.isInstalled) return
        scope.launch {
            indexJob?.cancelAndJoin()
            mutex.withLock {
                records.clear()
                isLoaded = true
            }
            indexFile.delete()
            tempIndexFile.delete()
            // Launched as its own job so indexJob refers to the build itself and ensureIndexed
            // sees it as active.
            indexJob = scope.launch { buildOrRefreshIndex(forceRebuild = true) }
        }
    }

    /**
     * The index is not touched here; if the model state then leaves INSTALLED, the install
     * collector in init clears it.
     */
    fun deleteModelFiles() {
        scope.launch {
            indexJob?.cancelAndJoin()
            indexJob = null
            embedder.reset()
            modelManager.uninstall()
        }
    }

    fun deleteIndexData() {
        scope.launch {
            indexJob?.cancelAndJoin()
            indexJob = null
            clearIndexFiles()
        }
    }

    /**
     * Re-checks the installed files after stopping indexing; success restarts indexing when search
     * is ready, and failure wipes the index as an uninstall would.
     */
    fun verifyModel() {
        scope.launch {
            indexJob?.cancelAndJoin()
            embedder.reset()
            val verified = modelManager.verifyInstalledFiles()
            if (verified && isSearchReady()) ensureIndexed()
            else if (!verified) clearIndexFiles()
        }
    }

    /**
     * Returns nothing for queries under two characters after trimming. Otherwise it scores every
     * record against the embedded query and returns the top limit paths, highest score first; e.g.
     * scores 0.7, 0.2 and 0.5 with limit 2 give the 0.7 and 0.5 paths. Copying a snapshot lets
     * embedding and scoring run without holding the mutex.
     */
    suspend fun search(query: String, limit: Int = 80): List<TextMatch> {
        if (!isSearchReady() || query.trim().length < 2 || !modelManager.isInstalled) return emptyList()
        loadRecordsIfNeeded()
        val snapshot = mutex.withLock { records.values.toList() }
        if (snapshot.isEmpty()) return emptyList()
        val queryVector = embedder.embed(query.trim())
        return withContext(Dispatchers.Default) {
            snapshot.asSequence()
                .map { it to dotProduct(queryVector, it.vector) }
                .sortedByDescending { it.second }
                .take(limit)
                .map { (record, score) -> TextMatch(record.path, score) }
                .toList()
        }
    }

    /**
     * Loads saved records and drops those whose file is gone or changed in size or modification
     * time, then embeds only files lacking a matching record. A forced build clears the map first,
     * so every file is embedded.
     */
    private suspend fun buildOrRefreshIndex(forceRebuild: Boolean) {
        try {
            loadRecordsIfNeeded()
            if (forceRebuild) {
                mutex.withLock {
                    records.clear()
                }
            }
            // Keeps visible plain files, newest first, and applies the maxRecords cap again after
            // filtering so the newest ones remain.
            val files = storage.semanticIndexCandidates(maxRecords)
                .asSequence()
                .filter(::isIndexableFile)
                .sortedByDescending { it.lastModified }
                .take(maxRecords)
                .toList()
            val filesByPath = files.associateByTo(HashMap<String, FileItem>(files.size)) { it.path }

            // A record survives only if its path is still a candidate with equal lastModified and
            // sizeBytes; e.g. a file edited since the last save is removed here and re-embedded
            // below.
            mutex.withLock {
                val iterator = records.entries.iterator()
                while (iterator.hasNext()) {
                    val existing = iterator.next().value
                    val file = filesByPath[existing.path]
                    if (file == null || file.lastModified != existing.lastModified || file.sizeBytes != existing.sizeBytes) {
                        iterator.remove()
                    }
                }
            }

            val preparedCount = mutex.withLock { records.size }
            mutableState.value = IndexingProgress(
                state = IndexingState.INDEXING,
                total = files.size,
                indexed = 0,
                count = preparedCount,
                message = "Preparing semantic file descriptions…"
            )

            var processed = 0
            for (file in files) {
                // Checks cancellation before each file, so pause and cancel calls stop the loop
                // between embeddings.
                coroutineContext.ensureActive()
                // The lock is taken per step rather than across embed, so search can snapshot
                // records while a file is being embedded.
                val existing = mutex.withLock { records[file.path] }
                if (existing == null || existing.lastModified != file.lastModified || existing.sizeBytes != file.sizeBytes) {
                    val description = semanticDescription(file)
                    val vector = embedder.embed(description)
                    mutex.withLock {
                        records[file.path] = EmbeddingRecord(file.path, file.lastModified, file.sizeBytes, vector)
                    }
                }

                processed += 1
                // Progress goes out every BATCH_SIZE files and at the last one; e.g. with 20
                // files, updates are sent at 8, 16 and 20.
                if (processed % BATCH_SIZE == 0 || processed == files.size) {
                    val embeddedCount = mutex.withLock { records.size }
                    mutableState.value = IndexingProgress(
                        state = IndexingState.INDEXING,
                        indexed = processed,
                        total = files.size,
                        count = embeddedCount,
                        message = "Embedding files entirely on this device…"
                    )
                }

                // Checkpoints every 250 files, so a build that is stopped partway keeps most of
                // its work on disk.
                if (processed % 250 == 0) saveRecords()
            }
            saveRecords()

            val indexedCount = mutex.withLock { records.size }
            mutableState.value = IndexingProgress(
                state = if (indexedCount == 0) IndexingState.EMPTY else IndexingState.READY,
                indexed = files.size,
                total = files.size,
                count = indexedCount,
                message = if (indexedCount == 0) "No indexable files found." else "$indexedCount files ready for natural-language search."
            )
        } catch (cancelled: CancellationException) {
            // Rethrown so the coroutine ends as cancelled instead of being reported as an indexing
            // error.
            throw cancelled
        } catch (throwable: Throwable) {
            // Other failures, save errors included, keep the in-memory records and report ERROR
            // with the current count.
            val indexedCount = mutex.withLock { records.size }
            mutableState.value = IndexingProgress(
                state = IndexingState.ERROR,
                count = indexedCount,
                message = throwable.message ?: "Semantic indexing failed."
            )
        } finally {
            indexJob = null
        }
    }

    /**
     * Double-checked load: the volatile flag skips the mutex once loaded, and the second check
     * inside the lock stops two callers from both reading the file. The IO read runs while the
     * mutex is held.
     */
    private suspend fun loadRecordsIfNeeded() {
        if (isLoaded) return
        mutex.withLock {
            if (isLoaded) return
            val loaded = withContext(Dispatchers.IO) { readIndexFile() }
            records.clear()
            loaded.forEach { records[it.path] = it }
            isLoaded = true
            // Only a non-empty load publishes READY; a missing or empty index leaves the progress
            // state unchanged.
            if (records.isNotEmpty()) {
                mutableState.value = IndexingProgress(
                    state = IndexingState.READY,
                    indexed = records.size,
                    total = records.size,
                    count = records.size,
                    message = "${records.size} saved embeddings loaded."
                )
            }
        }
    }

    /**
     * Rejects any header that does not match what saveRecords writes, dimensions other than 384,
     * or a count outside 0..20000, then reads the path, lastModified, sizeBytes and one float per
     * dimension for each record. Any failure deletes the file and returns an empty list, so the
     * next build starts from scratch.
     */
    private fun readIndexFile(): List<EmbeddingRecord> {
        if (!indexFile.isFile) return emptyList()
        return try {
            DataInputStream(BufferedInputStream(indexFile.inputStream(), 64 * 1024)).use { input ->
                val magic = input.readUTF()
                check(magic == "FYLO_SEMANTIC_INDEX_V1") { "Unknown semantic-index format." }
                val bundleSha = input.readUTF()
                check(bundleSha == "1110a243fdf4706b3f48f1d95db1a4f5529b4d41") { "Index belongs to another model revision." }
                val dimensions = input.readInt()
                check(dimensions == 384) { "Unexpected index dimensions." }
                val count = input.readInt()
                check(count >= 0 && count <= 20_000) { "Invalid semantic-index record count." }
                // Reads at most maxRecords entries; e.g. a file holding 12,000 with a budget of
                // 5,000 loads the first 5,000.
                List(minOf(count, maxRecords)) {
                    val path = input.readUTF()
                    val lastModified = input.readLong()
                    val sizeBytes = input.readLong()
                    val vector = FloatArray(dimensions) {
                        val value = input.readFloat()
                        // One NaN or infinite value invalidates the whole file, since it would
                        // make every score it enters non-finite.
                        check(value.isFinite()) { "Invalid embedding value." }
                        value
                    }
                    EmbeddingRecord(path, lastModified, sizeBytes, vector)
                }
            }
        } catch (throwable: Throwable) {
            indexFile.delete()
            emptyList()
        }
    }

    /**
     * Builds the embedded text from the cleaned name, category words, extension, up to two folder
     * names and up to 2,000 characters of content. E.g. /a/Work/Reports/q3_sales-report.pdf with
     * PDF category gives "File named q3 sales report. Type: PDF document. Format: pdf. Folders:
     * Work / Reports. " before any content.
     */
    private suspend fun semanticDescription(entry: FileItem): String {
        val name = File(entry.name).nameWithoutExtension.replace(SEPARATOR_PATTERN, " ").replace(WHITESPACE_PATTERN, " ").trim()
        val extension = File(entry.name).extension.takeIf(String::isNotBlank)
        // Walks up from the parent directory for two levels and reverses them so the outer folder
        // comes first; blank names, such as the root's, are dropped.
        val folders = generateSequence(File(entry.path).parentFile) { parent -> parent.parentFile }
            .take(2)
            .map { it.name }
            .filter(String::isNotBlank)
            .toList()
            .reversed()
            .joinToString(" / ")
        val content = contentSearch.extractSnippet(entry, maxLength = 2_000)
            .replace(WHITESPACE_PATTERN, " ")
            .trim()

        return buildString {
            append("File named ")
            // Falls back to the raw name when cleaning leaves nothing, e.g. a name made only of
            // separators.
            append(name.ifBlank { entry.name })
            append(". ")
            append("Type: ")
            append(categoryDescription(entry.category))
            append(". ")
            extension?.let {
                append("Format: ")
                append(it)
                append(". ")
            }
            if (folders.isNotBlank()) {
                append("Folders: ")
                append(folders)
                append(". ")
            }
            if (content.isNotBlank()) {
                append("Document content: ")
                append(content)
            }
        }
    }

    /**
     * Each category maps to several related words, giving queries such as "photo" or "movie" more
     * terms to match.
     */
    private fun categoryDescription(category: FileCategory): String = when (category) {
        FileCategory.FOLDER -> "folder directory"
        FileCategory.IMAGE -> "image photo picture"
        FileCategory.VIDEO -> "video movie recording"
        FileCategory.AUDIO -> "audio music sound recording"
        FileCategory.PDF -> "PDF document"
        FileCategory.EBOOK -> "ebook epub book novel reading"
        FileCategory.PRESENTATION -> "presentation slides"
        FileCategory.DOCUMENT -> "document office file"
        FileCategory.ARCHIVE -> "archive compressed file"
        FileCategory.APK -> "Android application package"
        FileCategory.CODE -> "source code programming file"
        FileCategory.TEXT -> "plain text note"
        FileCategory.OTHER -> "file"
    }

    private fun toFileEntry(file: File): FileItem = FileItem(
        id = file.absolutePath,
        name = file.name,
        path = file.absolutePath,
        parentPath = file.parent,
        isDirectory = false,
        sizeBytes = file.length(),
        lastModified = file.lastModified(),
        mimeType = MimeTypes.mimeTypeOf(file.name),
        category = MimeTypes.categoryOf(file.name, false),
        isHidden = file.name.startsWith('.'),
        source = EntryKind.FILE
    )

    /**
     * Skips hidden entries and anything whose source is not a plain file.
     */
    private fun isIndexableFile(entry: FileItem): Boolean =
        !entry.isHidden && entry.source == EntryKind.FILE

    /**
     * Plain dot product; a length mismatch returns negative infinity, so that record ranks last
     * instead of throwing.
     */
    private fun dotProduct(left: FloatArray, right: FloatArray): Float {
        if (left.size != right.size) return Float.NEGATIVE_INFINITY
        var sum = 0.0f
        for (index in left.indices) {
            sum += left[index] * right[index]
        }
        return sum
    }

    /**
     * Snapshots the records under the lock, then on IO writes the layout readIndexFile expects to
     * the temp file, syncs it and moves it over the index. On failure it deletes the temp file and
     * rethrows, leaving the previous index in place.
     */
    private suspend fun saveRecords() {
        val snapshot = mutex.withLock { records.values.take(maxRecords) }
        withContext(Dispatchers.IO) {
            indexFile.parentFile?.mkdirs()
            val output = FileOutputStream(tempIndexFile)
            try {
                DataOutputStream(BufferedOutputStream(output, 64 * 1024)).use { data ->
                    data.writeUTF("FYLO_SEMANTIC_INDEX_V1")
                    data.writeUTF("1110a243fdf4706b3f48f1d95db1a4f5529b4d41")
                    data.writeInt(384)
                    data.writeInt(snapshot.size)
                    snapshot.forEach { record ->
                        data.writeUTF(record.path)
                        data.writeLong(record.lastModified)
                        data.writeLong(record.sizeBytes)
                        record.vector.forEach(data::writeFloat)
                    }
                    data.flush()
                    // Forces the written bytes to disk before the move, so the renamed file
                    // already holds its full content.
                    output.fd.sync()
                }
                moveAtomically(tempIndexFile, indexFile)
            } catch (throwable: Throwable) {
                tempIndexFile.delete()
                throw throwable
            }
        }
    }

    /**
     * Marks the empty map as loaded so the deleted file is not read again, then resets progress to
     * its default.
     */
    private suspend fun clearIndexFiles() {
        mutex.withLock {
            records.clear()
            isLoaded = true
        }
        indexFile.delete()
        tempIndexFile.delete()
        mutableState.value = IndexingProgress()
    }

    /**
     * Tries an atomic replacing rename first and falls back to a plain replacing move where the
     * filesystem cannot do it atomically.
     */
    private fun moveAtomically(source: File, destination: File) {
        try {
            Files.move(
                source.toPath(),
                destination.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
        } catch (notSupported: AtomicMoveNotSupportedException) {
            Files.move(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    companion object {
        private const val BATCH_SIZE = 8
        /**
         * Runs of underscores, hyphens and dots become a single space when file names are cleaned.
         */
        private val SEPARATOR_PATTERN = Regex("[_\\-.]+")
        private val WHITESPACE_PATTERN = Regex("\\s+")
    }
}
