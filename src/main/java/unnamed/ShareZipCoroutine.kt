/*
 * Builds a ZIP of one item with the given password under the cache's shared folder, then shares it
 * or shows the error message, with a fallback text when none exists.
 */
package unnamed

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope

class ShareZipCoroutine(
    private val context: Context,
    private val item: FileItem,
    private val password: String,
    private val outerScope: CoroutineScope,
    private val messageHost: MessageHost,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        val dir = File(context.cacheDir, "shared")
        dir.mkdirs()
        // Drops only the last extension: report.pdf becomes report.zip, and a name without a dot
        // stays whole.
        val zipFile = File(dir, item.name.substringBeforeLast('.') + ".zip")
        ZipCreator.createZip(listOf(item.path), zipFile, password)
            .onSuccess { file ->
                FileSharer.share(context, file)
            }
            .onFailure { e ->
                showMessage(outerScope, messageHost, e.message ?: "Couldn't create protected ZIP")
            }
    }
}
