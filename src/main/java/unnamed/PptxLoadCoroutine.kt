/*
 * Loads a presentation from the file, returning any exception thrown by Presentation.load as a
 * failed Result instead of throwing.
 */
package unnamed

import java.io.File
import kotlinx.coroutines.CoroutineScope

class PptxLoadCoroutine(
    private val file: File
) {
    suspend operator fun invoke(scope: CoroutineScope): Result<Presentation> {
        return runCatching { Presentation.load(file) }
    }
}
