package unnamed

/** The images the viewer swipes through and the one shown first. */
data class ImageViewerUiState(
    val imagePaths: List<FileEntry> = emptyList(),
    val currentIndex: Int = 0,
)
