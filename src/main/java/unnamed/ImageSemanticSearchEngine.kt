/*
 * Keeps a local index of image embeddings for natural-language photo search and keeps it in step
 * with model installation and settings. Two collectors started in init react to the model being
 * installed or removed and to the feature being switched on or off. The public lifecycle methods
 * launch work on the engine's scope and take modelMutex, so starting, cancelling, clearing and
 * verifying never overlap. A build job lists image files, embeds the ones not yet indexed and
 * saves the map to a binary file, which load() reads back lazily; search() embeds the query text
 * and ranks stored vectors by dot product. Where locks nest, modelMutex is taken first, and
 * queryMutex and indexMutex are never held together.
 */
package unnamed

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.LinkedHashMap
import kotlin.coroutines.cancellation.CancellationException

class ImageSemanticSearchEngine(
    context: Context,
    val modelManager: TinyClipModelManager,
    private val storage: StorageRepository,
    private val labs: SettingsHolder,
    private val pluginSettings: PluginSettingsStore
) {
    /**
     * SupervisorJob stops one failing task, such as a build, from cancelling the collectors and
     * the other tasks on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val embedder = TinyClipEmbedder(modelManager)
    // Guards the in-memory entries.
    private val indexMutex = Mutex()
    // Serialises indexing lifecycle operations (start, pause, rebuild, delete, verify).
    private val modelMutex = Mutex()
    // Serialises access to the embedder session.
    private val queryMutex = Mutex()
    /**
     * Keyed by file path; insertion order decides which entries save() keeps when it trims to
     * maxIndexSize.
     */
    private val entries = LinkedHashMap<String, EmbeddingEntry>()

    // Roughly 8% of the heap, at about 2.5 KB per stored embedding.
    private fun computeMaxEntries(): Int {
        val maxHeap = Runtime.getRuntime().maxMemory()
        val bytesPerEntry = 2528.0
        // For example, a 256 MiB heap gives 268,435,456 × 0.08 / 2528 ≈ 8,494 entries, and a 64
        // MiB heap gives about 2,123. A 512 MiB heap gives about 16,989, which is coerced down to
        // MAX_STORED_ENTRIES. The 512 floats of a vector take 2,048 of the 2,528 bytes.
        return (maxHeap * 0.08 / bytesPerEntry).toInt().coerceIn(2_000, MAX_STORED_ENTRIES)
    }

    /**
     * Lazy, so the heap is measured once; the same cap limits the files listed, the entries read
     * back and the entries written.
     */
    val maxIndexSize: Int by lazy { computeMaxEntries() }
    /**
     * noBackupFilesDir keeps the index out of Android automatic backup.
     */
    private val indexFile = File(context.applicationContext.noBackupFilesDir, "image-semantic/index/tinyclip-int8-v1.bin")
    /**
     * The temp file sits in the same directory, so the rename in save() stays within one
     * filesystem.
     */
    private val tempFile = File(indexFile.parentFile, "${indexFile.name}.tmp")
    private val _indexingState = MutableStateFlow(IndexingProgress())
    val indexingState: StateFlow<IndexingProgress> = _indexingState.asStateFlow()
    val modelState: StateFlow<DownloadProgress> = modelManager.stateFlow
    /**
     * Seeded synchronously from the current settings, so isEnabled is correct before the collector
     * in init first runs.
     */
    private val _semanticEnabled = MutableStateFlow(
        labs.settings.value.imageSearchEnabled &&
        pluginSettings.settings.isEnabled(ModelId.TINYCLIP_IMAGE_SEARCH)
    )
    val semanticEnabled: StateFlow<Boolean> = _semanticEnabled.asStateFlow()
    /**
     * Never reset to false, so load() reads the disk at most once for the life of this engine.
     */
    @Volatile private var loaded = false
    /**
     * Written under modelMutex except in tests of identity; cleared by cancelBuild() or by the
     * job's own completion handler.
     */
    @Volatile private var buildJob: Job? = null

    init {
        scope.launch {
            // Only changes between installed and not installed trigger work: an install starts a
            // non-forced build, and a removal wipes entries, files and progress.
            modelManager.stateFlow
                .map { state -> state.phase == DownloadPhase.INSTALLED }
                .distinctUntilChanged()
                .collect { installed ->
                    if (installed) {
                        ensureIndexed()
                    } else {
                        clearIndex()
                    }
                }
        }
        scope.launch {
            // Both switches must be on. When either is off, or the model is missing, deactivate()
            // stops any build and closes the session but keeps the saved embeddings.
            combine(
                labs.settings.map { it.imageSearchEnabled },
                pluginSettings.settingsState.map { it.isEnabled(ModelId.TINYCLIP_IMAGE_SEARCH) }
            ) { aiEnabled, pluginEnabled -> aiEnabled && pluginEnabled }
                .distinctUntilChanged()
                .collect { enabled ->
                    _semanticEnabled.value = enabled
                    if (enabled && modelManager.isInstalled()) {
                        ensureIndexed()
                    } else {
                        deactivate()
                    }
                }
        }
    }

    /**
     * ensureIndexed, rebuildIndex, verifyModel and search all re-check this.
     */
    val isEnabled: Boolean get() = _semanticEnabled.value && FeatureFlags.imageSemanticSearch()

    /**
     * Loops over a's indices, so b must be at least as long as a.
     */
    private fun dot(a: FloatArray, b: FloatArray): Float {
        var score = 0f
        for (index in a.indices) score += a[index] * b[index]
        return score
    }

    fun installOrResumeModel() {
        modelManager.installOrResume()
    }

    fun cancelModelDownload() {
        modelManager.cancelDownload()
    }

    fun pauseIndexing() {
        scope.launch {
            modelMutex.withLock {
                // Progress changes to PAUSED only when a build was actually running; otherwise the
                // current state is left as it is.
                val wasBuilding = buildJob?.isActive == true
                cancelBuild()
                if (wasBuilding) {
                    saveAsPaused("Image indexing paused; completed embeddings are saved.")
                }
            }
        }
    }

    fun deleteIndexData() {
        scope.launch {
            modelMutex.withLock {
                cancelBuild()
                clearIndex()
            }
        }
    }

    fun deleteModelFiles() {
        scope.launch {
            modelMutex.withLock {
                cancelBuild()
                // The build is cancelled first, so no embedImage call holds the session; reset and
                // uninstall then run under queryMutex, so no search embeds text while the model is
                // being removed.
                queryMutex.withLock {
                    embedder.reset()
                    modelManager.uninstall()
                }
            }
        }
    }

    fun ensureIndexed() {
        scope.launch {
            modelMutex.withLock {
                // A running build is left alone, and a non-forced build keeps entries whose files
                // are unchanged, so repeated calls are cheap.
                if (isEnabled && modelManager.isInstalled() && (buildJob?.isActive != true)) {
                    startBuildLocked(false)
                }
            }
        }
    }

    fun rebuildIndex() {
        scope.launch {
            modelMutex.withLock {
                if (isEnabled && modelManager.isInstalled()) {
                    // Unlike ensureIndexed, this cancels a running build, wipes the file and the
                    // map, and re-embeds every image.
                    cancelBuild()
                    clearIndex()
                    startBuildLocked(true)
                }
            }
        }
    }

    fun verifyModel() {
        scope.launch {
            modelMutex.withLock {
                cancelBuild()
                // A failed check clears the index; a passed one restarts indexing only when the
                // feature is enabled.
                val verified = queryMutex.withLock {
                    embedder.reset()
                    modelManager.verifyInstallation()
                }
                when {
                    !verified -> clearIndex()
                    isEnabled -> startBuildLocked(false)
                }
            }
        }
    }

    private suspend fun deactivate() {
        modelMutex.withLock {
            // Runs inside the settings collector; if no build was interrupted, turning the feature
            // off leaves progress untouched.
            val wasBuilding = buildJob?.isActive == true
            cancelBuild()
            queryMutex.withLock {
                embedder.reset()
            }
            if (wasBuilding) {
                saveAsPaused("Image indexing paused; completed embeddings are saved and the TinyCLIP session is closed.")
            }
        }
    }

    // Saves the embeddings done so far and marks indexing paused with [message]; a failed save
    // marks it as an error instead.
    private suspend fun saveAsPaused(message: String) {
        try {
            save()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _indexingState.value = _indexingState.value.copy(
                state = IndexingState.ERROR,
                message = e.message ?: "Image index could not be saved."
            )
            return
        }
        _indexingState.value = _indexingState.value.copy(state = IndexingState.PAUSED, message = message)
    }

    // Must be called while holding modelMutex.
    private fun startBuildLocked(force: Boolean) {
        // build() runs without modelMutex, so other lifecycle calls can take the lock and cancel
        // it.
        val job = scope.launch { build(force) }
        buildJob = job
        // The completion handler cannot suspend, so it launches a coroutine to take modelMutex;
        // the identity check keeps it from clearing a newer job started in the meantime.
        job.invokeOnCompletion {
            scope.launch { modelMutex.withLock { if (buildJob === job) buildJob = null } }
        }
    }

    private suspend fun cancelBuild() {
        val job = buildJob
        // cancelAndJoin waits until build() has left its catch blocks, so callers clear or reset
        // only after the old build has stopped touching entries and progress.
        buildJob = null
        job?.cancelAndJoin()
    }

    private suspend fun clearIndex() {
        indexMutex.withLock {
            entries.clear()
            // Marking the index as loaded stops a later load() from restoring the file this call
            // deletes.
            loaded = true
        }
        indexFile.delete()
        tempFile.delete()
        _indexingState.value = IndexingProgress()
    }

    private suspend fun load() {
        // The volatile flag gives a fast path without the lock, and the second check inside the
        // lock stops two callers from both reading the file.
        if (loaded) return
        indexMutex.withLock {
            if (loaded) return
            entries.clear()
            val restored = withContext(Dispatchers.IO) { readIndexFile() }
            val restoredMap = LinkedHashMap<String, EmbeddingEntry>(restored.size.coerceAtLeast(16))
            // If the file holds duplicate paths, the last one read wins.
            restored.forEach { restoredMap[it.file.id] = it }
            entries += restoredMap
            loaded = true
            // An empty restore leaves progress alone, so an earlier state such as ERROR is not
            // replaced.
            if (entries.isNotEmpty()) {
                _indexingState.value = IndexingProgress(
                    IndexingState.READY,
                    entries.size,
                    entries.size,
                    entries.size,
                    "${entries.size} saved image embeddings loaded."
                )
            }
        }
    }

    // Layout: magic, model checksum, entry count, then per entry id, lastModified, size, name and the embedding.
    private fun readIndexFile(): List<EmbeddingEntry> = runCatching {
        if (!indexFile.isFile) return emptyList()
        DataInputStream(BufferedInputStream(FileInputStream(indexFile))).use { input ->
            check(input.readUTF() == INDEX_MAGIC)
            check(input.readUTF() == MODEL_CHECKSUM)
            val count = input.readInt()
            check(count in 0..MAX_STORED_ENTRIES)
            // If the file holds more entries than this device's cap, only the first ones are read;
            // for example, a count of 12,000 with a cap of 8,494 reads 8,494.
            val readCount = minOf(count, maxIndexSize)
            List(readCount) {
                val path = input.readUTF()
                val modified = input.readLong()
                val size = input.readLong()
                val name = input.readUTF()
                val vector = FloatArray(EMBEDDING_SIZE) { input.readFloat() }
                val file = File(path)
                // Only path, name, size and modification time are stored, so the rebuilt FileItem
                // gets a generic image MIME type and fixed flags.
                EmbeddingEntry(FileItem(
                    id = path,
                    name = name,
                    path = path,
                    parentPath = file.parent,
                    isDirectory = false,
                    sizeBytes = size,
                    lastModified = modified,
                    mimeType = "image/*",
                    category = FileCategory.IMAGE,
                    isHidden = false,
                    source = EntryKind.FILE
                ), vector)
            }
        }
    }.getOrElse {
        indexFile.delete()
        emptyList()
    }

    private suspend fun save() {
        // The entries are copied under the lock and written outside it, so disk I/O does not block
        // searches or builds.
        val snapshot = indexMutex.withLock { entries.values.take(maxIndexSize) }
        withContext(Dispatchers.IO) {
            indexFile.parentFile?.mkdirs()
            // Fields are written in exactly the order readIndexFile reads them, and the two must
            // change together.
            DataOutputStream(BufferedOutputStream(FileOutputStream(tempFile))).use { output ->
                output.writeUTF(INDEX_MAGIC)
                output.writeUTF(MODEL_CHECKSUM)
                output.writeInt(snapshot.size)
                snapshot.forEach { entry ->
                    output.writeUTF(entry.file.id)
                    output.writeLong(entry.file.lastModified)
                    output.writeLong(entry.file.sizeBytes)
                    output.writeUTF(entry.file.name)
                    entry.vector.forEach { output.writeFloat(it) }
                }
            }
            // Writing to the temp file first leaves the previous index intact if a write fails
            // partway. If the rename fails, the old file is deleted and the rename is tried again;
            // a second failure throws IllegalStateException.
            if (!tempFile.renameTo(indexFile)) {
                indexFile.delete()
                check(tempFile.renameTo(indexFile))
            }
        }
    }

    suspend fun search(query: String, limit: Int = 60): List<ImageMatch> {
        // Queries shorter than two characters after trimming return nothing without touching the
        // model.
        if (!isEnabled || !modelManager.isInstalled() || query.trim().length < 2) return emptyList()
        load()
        val snapshot = indexMutex.withLock { entries.values.toList() }
        if (snapshot.isEmpty()) return emptyList()
        val queryVector = queryMutex.withLock {
            // Checked again under the lock, because deactivate() or an uninstall may have reset
            // the session while this call was waiting.
            if (!isEnabled || !modelManager.isInstalled()) return emptyList()
            embedder.embedText(query.trim())
        }
        return withContext(Dispatchers.Default) {
            snapshot.map { entry ->
                val score = dot(queryVector, entry.vector)
                ImageMatch(
                    file = entry.file,
                    score = score,
                    confidence = when {
                        // For example, a score of 0.25 is MEDIUM, 0.31 is HIGH and 0.10 is LOW;
                        // every entry is scored and sorted before the first limit matches are
                        // kept.
                        score >= 0.29f -> SearchConfidence.HIGH
                        score >= 0.22f -> SearchConfidence.MEDIUM
                        else -> SearchConfidence.LOW
                    }
                )
            }.sortedByDescending { it.score }.take(limit)
        }
    }

    private suspend fun build(force: Boolean) {
        try {
            load()
            // load() still runs first, so the loaded flag is set and no later load() can restore
            // the cleared entries.
            if (force) indexMutex.withLock { entries.clear() }
            // Newest images come first, so when the cap shortens the list, the oldest images are
            // left out.
            val files = storage.categoryFiles(FileCategory.IMAGE, maxIndexSize)
                .filter { !it.isDirectory && it.source == EntryKind.FILE }
                .sortedByDescending { it.lastModified }
                .take(maxIndexSize)
            val currentFiles = files.associateBy { it.id }
            // Drop embeddings of files that are gone or have changed since they were indexed.
            indexMutex.withLock {
                // A changed file loses its entry here and is then re-embedded in the loop below.
                entries.entries.removeAll { (id, entry) ->
                    val current = currentFiles[id]
                    current == null ||
                        current.lastModified != entry.file.lastModified ||
                        current.sizeBytes != entry.file.sizeBytes
                }
            }
            val startCount = indexMutex.withLock { entries.size }
            _indexingState.value = IndexingProgress(
                state = IndexingState.INDEXING,
                total = files.size,
                count = startCount,
                message = "Reading image pixels locally\u2026"
            )
            files.forEachIndexed { index, file ->
                currentCoroutineContext().ensureActive()
                val existing = indexMutex.withLock { entries[file.id] }
                if (existing == null) {
                    // An image that fails to embed gets no entry and is tried again on the next
                    // build.
                    val vector = runCatching {
                        queryMutex.withLock { embedder.embedImage(File(file.id)) }
                    }.getOrNull()
                    if (vector != null) {
                        indexMutex.withLock { entries[file.id] = EmbeddingEntry(file, vector) }
                    }
                }
                val done = index + 1
                // Progress is published after every fourth file and after the last; with 10 files,
                // that is after 4, 8 and 10.
                if (done % 4 == 0 || done == files.size) {
                    val count = indexMutex.withLock { entries.size }
                    _indexingState.value = IndexingProgress(
                        IndexingState.INDEXING,
                        done,
                        files.size,
                        count,
                        "Creating private TinyCLIP image embeddings\u2026"
                    )
                }
                // Saving every 50 files limits the work lost if the process dies partway through a
                // build.
                if (done % 50 == 0) save()
            }
            // The final save happens before READY is published, so an index reported as ready is
            // already on disk.
            save()
            val count = indexMutex.withLock { entries.size }
            _indexingState.value = IndexingProgress(
                if (count == 0) IndexingState.EMPTY else IndexingState.READY,
                files.size,
                files.size,
                count,
                if (count == 0) "No supported images found." else "$count images ready for natural-language search."
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Other failures show ERROR together with the number of embeddings kept so far.
            val count = indexMutex.withLock { entries.size }
            _indexingState.value = IndexingProgress(
                state = IndexingState.ERROR,
                count = count,
                message = e.message ?: "Image indexing failed."
            )
        }
    }

    fun pauseModelDownload() {
        modelManager.pause()
    }

    companion object {
        /**
         * Both header strings are checked on read, so changing either one makes existing index
         * files be discarded.
         */
        private const val INDEX_MAGIC = "FYLO_TINYCLIP_INDEX_V1"
        private const val MODEL_CHECKSUM = "9463a9c508a344c837ffefe9d724f3827bf2dc79"
        private const val EMBEDDING_SIZE = 512
        /**
         * Caps both computeMaxEntries and the entry count accepted from a file header.
         */
        private const val MAX_STORED_ENTRIES = 15_000
    }
}
