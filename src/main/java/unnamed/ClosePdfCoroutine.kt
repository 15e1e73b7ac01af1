/*
 * Closes the renderer under its lock, then closes and clears the document under the document lock,
 * ignoring close errors.
 */
package unnamed

import kotlinx.coroutines.sync.withLock

class ClosePdfCoroutine(private val pdf: PdfViewerDocument) {
    suspend fun run() {
        pdf.getRendererLock().withLock { pdf.closeRenderer() }
        pdf.getDocumentLock().withLock {
            runCatching { pdf.getDocument()?.close() }
            pdf.setDocument(null)
        }
    }
}
