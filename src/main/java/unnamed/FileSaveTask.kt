package unnamed

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import java.io.File

suspend fun saveToFile(
    replaceOriginal: Boolean,
    snapshotCreated: Boolean,
    container: AppContainer,
    name: String,
    bitmap: Bitmap,
    keepExif: MutableState<Boolean>,
): FileReplaceResult? {
        // A snapshot is taken only when replacing and none exists yet. saveBitmap copies the
        // source's EXIF into a saved JPEG when keepExif is on.
        if (replaceOriginal && !snapshotCreated) {
            container.documentParser.snapshot(name)
        }
        return saveBitmap(
            bitmap = bitmap,
            source = File(name),
            overwrite = replaceOriginal,
            transparent = false,
            sticker = false,
            keepExif = keepExif.value,
        )
    }
