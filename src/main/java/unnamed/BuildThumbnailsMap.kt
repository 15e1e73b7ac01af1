package unnamed

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Строит маленькие превью картинки для каждого фильтра.
 *
 * Уменьшенная копия освобождается после построения, даже при ошибке.
 */
internal fun buildThumbnailsMap(
    source: Bitmap
): Map<FilterKind, ImageBitmap> {
    // Previews render from a copy scaled to a 160 px edge, so each filter processes few pixels.
    val small = scaleToEdge(source, 160)
    return try {
        // One entry per FilterKind, from a default state differing only in filter.
        FilterKind.entries.associateWith { filter ->
            val base = ImageEditorState(filter = filter)
            renderEdits(small, base, fullQuality = false).asImageBitmap()
        }
    } finally {
        small.recycle()
    }
}
