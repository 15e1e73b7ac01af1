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
): SaveResult {
        // A snapshot is taken only when replacing and none exists yet. preserveMetadata follows
        // the passed-in snapshotCreated, not this call's snapshot.
        if (replaceOriginal && !snapshotCreated) {
            container.documentParser.snapshot(name)
        }
        return saveBitmap(
            bitmap = bitmap,
            file = File(name),
            replaceOriginal = replaceOriginal,
            keepExif = keepExif.value,
            preserveMetadata = snapshotCreated,
        )
    }
