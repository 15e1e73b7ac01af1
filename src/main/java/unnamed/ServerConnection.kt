package unnamed

/**
 * A saved network server. For SMB, share and rootPath name the share and the folder inside it;
 * for WebDAV, basePath is the collection the paths start from and secure picks https.
 */
data class ServerConnection(
    val id: String,
    val name: String,
    val type: NetworkType,
    val host: String,
    val port: Int,
    val username: String = "",
    val password: String = "",
    val share: String = "",
    val rootPath: String = "",
    val basePath: String = "",
    val secure: Boolean = false,
)
