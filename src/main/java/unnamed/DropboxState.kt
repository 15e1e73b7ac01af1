/*
 * Holds the Dropbox connection status, the account name and email, a connecting flag and any error
 * text.
 */
package unnamed

data class DropboxState(
    val configured: Boolean = false,
    val connected: Boolean = false,
    val accountName: String? = null,
    val accountEmail: String? = null,
    val isConnecting: Boolean = false,
    val error: String? = null,
)
