/*
 * Immutable snapshot of an audio player: the queue and current index, playback flags, timing,
 * display metadata and settings, with helpers derived from those fields.
 */
package unnamed

import androidx.compose.ui.graphics.ImageBitmap

data class AudioPlaybackState(
    val queue: List<FileItem> = emptyList(),
    val currentIndex: Int = 0,
    val isPlaying: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val prepared: Boolean = false,
    val isLoading: Boolean = false,
    val title: String = "",
    val artist: String? = null,
    val artwork: ImageBitmap? = null,
    val shuffle: Boolean = false,
    val repeatMode: Int = 0,
    val speed: Float = 1f,
    val minimised: Boolean = false,
) {
    fun hasQueue(): Boolean = queue.isNotEmpty()

    /**
     * This is null when currentIndex is outside the queue, including when the queue is empty.
     */
    fun currentPath(): String? = queue.getOrNull(currentIndex)?.path

    /**
     * Fraction of the duration played, clamped to 0..1: 30000 of 120000 ms gives 0.25, and a zero
     * duration gives 0 instead of dividing.
     */
    fun progress(): Float = if (durationMs > 0L) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
}
