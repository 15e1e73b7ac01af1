/*
 * Writes the source audio with the tags in tagsState to a cache file, then streams it to dest,
 * returning a Result instead of throwing.
 */
package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File

/** Save the copy with updated tags. */
internal class TagsSaveRunner(
    private val context: Context,
    private val sourceUri: Uri,
    private val dest: Uri,
    private val tagsState: MutableState<Id3TagHelper.AudioTags>,
) {
    suspend fun run() = runCatching {
        val tmp = File(context.cacheDir, "mediatools/tagged.mp3")
        // A null stream fails the Result via error before dest is ever opened.
        context.contentResolver.openInputStream(sourceUri)?.use { input ->
            Id3TagHelper.writeTags(input, tmp, tagsState.value)
        } ?: error("Can't read that file.")
        context.contentResolver.openOutputStream(dest)?.use { out ->
            java.io.FileInputStream(tmp).use { it.copyTo(out) }
        } ?: error("Can't write the output file.")
        runCatching { tmp.delete() }
        // Without Unit the value would be the inner delete Result.
        Unit
    }
}
