package unnamed

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.MergeType
import androidx.compose.material.icons.filled.MusicVideo
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.ui.graphics.vector.ImageVector

/** The tools of the audio tools hub, in the order the hub lists them. */
enum class AudioTool(
    val title: String,
    val description: String,
    val icon: ImageVector,
    private val needsAccess: Boolean = false,
) {
    EXTRACT("Extract audio", "Save the sound of a video as .m4a", Icons.Default.MusicVideo),
    TRIM("Trim", "Keep part of a recording", Icons.Default.ContentCut),
    MERGE("Merge", "Join several recordings into one", Icons.Default.MergeType),
    CONVERT("Convert", "Save as M4A (AAC) or WAV", Icons.Default.SwapHoriz),
    VOLUME("Volume", "Make a recording louder", Icons.AutoMirrored.Filled.VolumeUp),
    TAGS("Tags", "Edit title, artist, album and more", Icons.Default.Label);

    /** Whether the tool is one that needs access (Pro) before it opens. */
    fun isEnabled(): Boolean = needsAccess
}
