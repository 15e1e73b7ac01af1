/*
 * Holds one immutable snapshot of a chat screen: phase, attached sources, messages, progress
 * counters, a status line and an optional error, defaulting to an idle start.
 */
package unnamed

data class PdfChatState(
    val phase: PdfChatPhase = PdfChatPhase.IDLE,
    val sources: List<PdfSource> = emptyList(),
    val messages: List<ChatMessage> = emptyList(),
    val progress: Float = 0f,
    val generatedTokens: Int = 0,
    val generationElapsedMillis: Long = 0L,
    val status: String = "Ask anything, or attach a PDF to ask about that instead.",
    val error: String? = null,
) {
    /**
     * False for IDLE and for every phase not listed here.
     */
    val isGenerating: Boolean
        get() = phase == PdfChatPhase.EXTRACTING ||
            phase == PdfChatPhase.EMBEDDING ||
            phase == PdfChatPhase.RETRIEVING ||
            phase == PdfChatPhase.GENERATING
}
