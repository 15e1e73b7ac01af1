/*
 * Saves the presentation from the source file into the output file. During the save, a callback
 * snapshots the given path through the document parser. The trash manager is then asked to scan
 * the written file. An exception from either step becomes a failed Result.
 */
package unnamed

import java.io.File
import kotlinx.coroutines.CoroutineScope

class SavePptxCoroutine(
    private val presentation: Presentation,
    private val sourceFile: File,
    private val outputFile: File,
    private val container: AppContainer,
    private val path: String
) {
    suspend operator fun invoke(scope: CoroutineScope): Result<Unit> {
        return runCatching {
            presentation.saveTo(sourceFile, outputFile) {
                container.documentParser.snapshot(path)
            }
            // Reached only if saveTo returned normally.
            container.trashManager.scanFile(outputFile.absolutePath)
        }
    }
}
