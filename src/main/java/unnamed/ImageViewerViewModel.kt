package unnamed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The image viewer's list: the playlist a list screen handed over, or else the images of the
 * opened file's folder in name order, with the opened image as the current one.
 */
class ImageViewerViewModel(
    private val repository: StorageRepository,
    private val path: String,
    private val playlist: List<String>,
) : ViewModel() {

    private val _uiState = MutableStateFlow(ImageViewerUiState())
    val uiState: StateFlow<ImageViewerUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch { load() }
    }

    private suspend fun load() {
        val entries = if (playlist.isNotEmpty()) {
            playlist.map { fileItemFromPath(it) }
        } else {
            val parent = File(path).parent
            val listed = if (parent == null || path.startsWith("content://")) {
                emptyList()
            } else {
                runCatching { repository.listOnce(parent).entries }.getOrDefault(emptyList())
            }
            listed.filter { !it.isDirectory && it.category == FileCategory.IMAGE }
                .sortedBy { it.name.lowercase() }
        }
        // The opened image is always in the list, even when the folder listing missed it.
        val list = if (entries.any { it.path == path }) entries else listOf(fileItemFromPath(path)) + entries
        _uiState.value = ImageViewerUiState(list, list.indexOfFirst { it.path == path }.coerceAtLeast(0))
    }
}
