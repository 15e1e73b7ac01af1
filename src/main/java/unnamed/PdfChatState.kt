package unnamed

data class PdfChatState(
    val phase: zpd = zpd.IDLE,
    val sources: List<yrd> = uu2.n(),
    val messages: List<ypd> = uu2.n(),
    val progress: Float = 0f,
    val generatedTokens: Int = 0,
    val generationElapsedMillis: Long = 0L,
    val status: String = "Ask anything, or attach a PDF to ask about that instead.",
    val error: String? = null,
) {
    /**
     * True during any of the four working phases; IDLE and every other phase count as not
     * generating.
     */
    val isGenerating: Boolean
        get() = phase == zpd.EXTRACTING ||
            phase == zpd.EMBEDDING ||
            phase == zpd.RETRIEVING ||
            phase == zpd.GENERATING
}
