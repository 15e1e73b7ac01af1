/*
 * Six states a PDF chat can be in, including IDLE and ERROR.
 */
package unnamed

enum class PdfChatPhase { IDLE, EXTRACTING, EMBEDDING, RETRIEVING, GENERATING, ERROR }
