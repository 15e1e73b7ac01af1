/*
 * Packages a document render as a suspend lambda for a coroutine launch. The reflow and editing
 * flags are read from their states when the lambda runs, not when it is built.
 */
package unnamed

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope

class RenderDocumentCoroutine(
    private val file: File,
    private val options: Labels,
    private val reflow: MutableState<Boolean>,
    private val editing: MutableState<Boolean>,
) : suspend (CoroutineScope) -> RenderedDocument {
    /**
     * No dispatcher switch happens here, so the extraction runs on whatever context invokes the
     * coroutine.
     */
    fun render(): RenderedDocument = DocxTextExtractor.extractText(
        file, options, reflow.value, editing.value
    )

    override suspend fun invoke(scope: CoroutineScope) = render()
}
