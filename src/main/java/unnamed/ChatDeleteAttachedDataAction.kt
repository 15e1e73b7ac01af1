/*
 * Deletes all of the chat engine's data when invoked as a no-argument function.
 */
package unnamed

import com.elmedor.fylofilemanager.data.chat.PdfRagChatEngine

internal class ChatDeleteAttachedDataAction(private val engine: PdfRagChatEngine) : () -> Unit {
    override fun invoke() {
        engine.deleteAllData()
    }
}
