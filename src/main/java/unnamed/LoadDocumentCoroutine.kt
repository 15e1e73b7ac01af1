/*
 * Wraps parsing of the file at the given path as a suspend lambda; the scope argument is ignored,
 * and parsing runs on the caller's context.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

class LoadDocumentCoroutine(
    private val path: String,
) : suspend (CoroutineScope) -> ParsedDocument {
    fun load(): ParsedDocument = DocxTextExtractor2.parseFile(path)

    override suspend fun invoke(scope: CoroutineScope) = load()
}
