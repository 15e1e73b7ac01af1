package unnamed

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import java.io.File

/**
 * Icon shown for a file.
 */
sealed interface ArtworkIcon {
    /** Glyph drawn with a tint. */
    data class Glyph(val icon: ImageVector, val tint: Color) : ArtworkIcon

    /** Thumbnail loaded from an arbitrary model. */
    data class Thumbnail(val model: Any) : ArtworkIcon

    /** Folder badged with the icon of the app named by [packageName]. */
    data class BadgedFolder(val assetPath: String?, val packageName: String) : ArtworkIcon

    /**
     * These variants hold only a path, so two icons are equal exactly when their paths match.
     */
    data class AudioArt(val path: String) : ArtworkIcon

    data class VideoFrame(val path: String) : ArtworkIcon

    data class ApkIcon(val path: String) : ArtworkIcon

    data class AssetIcon(val path: String) : ArtworkIcon

    /**
     * assetPath may be null; file and category are always present.
     */
    data class FileCover(
        val file: File,
        val assetPath: String?,
        val category: FileCategory,
    ) : ArtworkIcon
}
