/*
 * View model that drives saving shared content into a folder. load reads the shared items and the
 * last-used folder off the main thread and moves the stage to Empty or Review. browse lists
 * folders for a path. save copies the batch with progress updates and then reaches Done. All UI
 * state lives in one MutableStateFlow. browseJob holds the current listing, and save, browse and
 * reset cancel it.
 */
package unnamed

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.elmedor.fylofilemanager.FyloApplication
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ShareSaveModel(application: Application) : AndroidViewModel(application) {
    /**
     * Throws ClassCastException at construction if the application is not a FyloApplication.
     */
    private val container = (application as FyloApplication).component
    /**
     * Set on the first call, so any later load returns at once, even with a different intent.
     */
    private var loaded = false
    private var browseJob: Job? = null

    private val _state = MutableStateFlow(ShareUiState())
    val state: StateFlow<ShareUiState> = _state.asStateFlow()

    fun load(intent: Intent, alwaysAsk: String) {
        if (loaded) return
        loaded = true
        val ctx = getApplication<Application>()
        viewModelScope.launch {
            // Locked paths are read once, as a snapshot, before the IO work starts.
            val locked = container.lockRepository.lockedPaths.value
            val (items, lastFolder) = withContext(Dispatchers.IO) {
                extractSharedItems(ctx, intent, alwaysAsk) to
                    getLastFolder(ctx, locked)
            }
            _state.update {
                it.copy(
                    items = items,
                    destination = lastFolder,
                    stage = if (items.isEmpty()) ImportState.Empty else ImportState.Review,
                )
            }
        }
    }

    fun save(folderPath: String) {
        val current = _state.value
        // Blocks a second save while one is running or after one has finished.
        if (current.stage is ImportState.Saving || current.stage is ImportState.Done) return
        if (current.items.isEmpty()) return
        browseJob?.cancel()
        // Captures the items so that the total and the progress callbacks use this exact list.
        val batch = current.items
        _state.update {
            it.copy(
                destination = folderPath,
                stage = ImportState.Saving(done = 0, total = batch.size, fraction = 0f),
            )
        }
        val ctx = getApplication<Application>()
        viewModelScope.launch {
            // Cancellation propagates; any other failure counts as nothing saved.
            val outcome = try {
                saveSharedItems(
                    context = ctx,
                    items = batch,
                    destination = File(folderPath),
                    onProgress = { done, fraction -> updateProgress(batch, done, fraction) },
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // The fallback reports zero saved and uses the requested path as the folder name.
                ImportResult(savedCount = 0, totalCount = batch.size, folderName = folderPath)
            }
            // A folder is remembered and invalidated only if at least one item was saved. For
            // example, 0 of 3 saved leaves the last folder unchanged.
            if (outcome.savedCount > 0) {
                container.fileRepository.invalidatePath(outcome.folderName)
                withContext(Dispatchers.IO) { saveLastFolder(ctx, outcome.folderName) }
            }
            // Done is set even when nothing was saved.
            _state.update { it.copy(stage = ImportState.Done(outcome)) }
        }
    }

    private fun updateProgress(batch: List<ShareItem>, done: Int, fraction: Float) {
        _state.update {
            // Late progress callbacks are ignored once the stage is no longer Saving, so they
            // cannot overwrite Done.
            if (it.stage is ImportState.Saving) {
                it.copy(stage = ImportState.Saving(done = done, total = batch.size, fraction = fraction))
            } else {
                it
            }
        }
    }

    fun isSaving(): Boolean = _state.value.stage is ImportState.Saving

    fun browse(path: String) {
        browseJob?.cancel()
        _state.update {
            it.copy(
                stage = ImportState.Browsing(
                    path = path,
                    canGoUp = parentFolderInStorage(path) != null,
                    folders = null,
                ),
            )
        }
        browseJob = viewModelScope.launch {
            val locked = container.lockRepository.lockedPaths.value
            val folders = withContext(Dispatchers.IO) {
                listShareableFiles(path, locked)
            }
            _state.update {
                val stage = it.stage
                // Drops stale results. If browse(A) is followed by browse(B), A's result is
                // discarded because the path no longer matches.
                if (stage is ImportState.Browsing && stage.path == path) {
                    it.copy(stage = stage.copy(folders = folders))
                } else {
                    it
                }
            }
        }
    }

    fun goUp() {
        val stage = _state.value.stage
        if (stage !is ImportState.Browsing) return
        // Does nothing when the path has no parent inside storage.
        parentFolderInStorage(stage.path)?.let(::browse)
    }

    fun refresh() {
        val dest = _state.value.destination
        val locked = container.lockRepository.lockedPaths.value
        // Starts browsing from the current destination, moved to the nearest unlocked folder.
        browse(findNearestUnlocked(dest, locked))
    }

    fun reset() {
        // Cancels only the folder listing; while a save is running nothing changes, so it still ends in Done.
        if (_state.value.stage is ImportState.Saving) return
        browseJob?.cancel()
        // Returns to Review from any stage except Saving, including Done.
        _state.update { it.copy(stage = ImportState.Review) }
    }
}
