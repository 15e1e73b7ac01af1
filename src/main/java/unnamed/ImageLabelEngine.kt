/*
 * Labels images with ML Kit and filters file entries by label text. generateLabels runs the
 * labeler synchronously, joins the label texts lowercase with spaces, and caches the string in a
 * synchronized, size-bounded map keyed by path and modification time. labelsFor and search both
 * call generateLabels on the IO dispatcher. search walks the list on the Default dispatcher,
 * checks for cancellation before each entry and reports progress after each one.
 */
package unnamed

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.ImageLabeling
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Collections
import java.util.LinkedHashMap

class ImageLabelEngine(private val context: Context) {
    private val imageLabeler = ImageLabeling.getClient(
        ImageLabelerOptions.Builder()
            .setConfidenceThreshold(0.55f)
            .build()
    )
    private val labelCache: MutableMap<String, String> =
        Collections.synchronizedMap(LabelCache())

    private fun generateLabels(entry: FileEntry): String {
        // Including lastModified means an edited file misses the cache and is labelled afresh.
        val key = "${entry.path}|${entry.lastModified}"
        labelCache[key]?.let { return it }
        // Any failure yields an empty string, which is not cached, so the file is retried on the
        // next call.
        val outcome = runCatching {
            val image = InputImage.fromFilePath(context, Uri.fromFile(File(entry.path)))
            val task = imageLabeler.process(image)
            // Tasks.await blocks the calling thread, which is why both callers switch to
            // Dispatchers.IO first.
            val result = Tasks.await(task)
            result.joinToString(" ") { it.text.lowercase() }
        }
        val labels = outcome.getOrDefault("")
        if (outcome.isSuccess) labelCache[key] = labels
        return labels
    }

    suspend fun labelsFor(entry: FileEntry): List<String> = withContext(Dispatchers.IO) {
        val raw = generateLabels(entry)
        // For example, "dog pet dog grass sky" yields [dog, pet, grass].
        raw.split(' ')
            .filter { it.isNotBlank() }
            .distinct()
            .take(3)
    }

    suspend fun search(
        images: List<FileEntry>,
        query: String,
        onProgress: (Int, Int) -> Unit
    ): List<FileEntry> = withContext(Dispatchers.Default) {
        val lowered = query.trim().lowercase()
        if (lowered.isEmpty()) return@withContext emptyList()
        val matches = mutableListOf<FileEntry>()
        images.forEachIndexed { index, entry ->
            coroutineContext.ensureActive()
            val labels = withContext(Dispatchers.IO) { generateLabels(entry) }
            // This is a substring match on the joined string, so a query of "do" also matches an
            // entry labelled "dog".
            if (labels.contains(lowered)) {
                matches += entry
            }
            onProgress(index + 1, images.size)
        }
        matches
    }
    
    companion object

    // Access-ordered map that drops the least recently used entry once it grows past its limit
    private class LabelCache : LinkedHashMap<String, String>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>): Boolean {
            // Once a put brings the size to 2001, the least recently accessed entry is evicted.
            return size > 2000
        }
    }
}
