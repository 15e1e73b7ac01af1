/*
 * Publishes the file's hash into the given state, or null if hashing throws.
 */
package unnamed

import androidx.compose.runtime.MutableState
import java.io.File

suspend fun loadPropertiesHash(item: FileEntry, target: MutableState<String?>) {
    val hash = runCatching { FileHasher.hash(File(item.path)) }.getOrNull()
    target.value = hash
}
