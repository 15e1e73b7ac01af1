/*
 * One chat turn: its author, text and any cited sources.
 */
package unnamed

data class ChatMessage(
    val id: String,
    val role: ChatRole,
    val content: String,
    val citations: List<SourceCitation> = emptyList(),
)
