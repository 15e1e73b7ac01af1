/*
 * Progress report holding a message, an optional fraction, and finished and success flags.
 */
package unnamed

data class XapkStatus(
    val message: String,
    val fraction: Float? = null,
    val finished: Boolean = false,
    val success: Boolean = false
)
