/*
 * Renders one chat list row: it looks up the message by index, reads the current sources from the
 * chat UI state, and shows a bubble whose source links open through the held context.
 */
package unnamed

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Item content for the chat message list. */
private class ChatItemContent(
    private val messages: List<ChatMessage>,
    private val context: Context,
    private val state: State<ChatUiState>,
) {
    @Composable
    fun LazyItemScope.renderItem(index: Int) {
        val message = messages[index]
        val sources = unwrapChatState(state).sources
        ChatMessageBubble(message, sources, OpenSourceRef(context))
    }
}
