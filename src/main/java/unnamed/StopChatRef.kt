/*
 * No-argument callback that stops the held chat engine's work.
 */
package unnamed

import com.elmedor.fylofilemanager.data.chat.PdfRagChatEngine

private class StopChatRef(private val engine: PdfRagChatEngine) : () -> Unit {
    override fun invoke() = engine.stopWork()
}
