package com.elmedor.fylofilemanager.data.chat

/** One step of a local generation stream: a piece of text, the end, or the reason it failed. */
sealed interface Event {
    data class Token(val text: String) : Event
    data object Done : Event
    data class Error(val message: String) : Event
}
