/*
 * Who wrote a chat message: the user or the assistant.
 */
package unnamed

enum class ChatRole { USER, ASSISTANT }
