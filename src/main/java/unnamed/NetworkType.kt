package unnamed

/** The protocols a saved network server can speak. */
enum class NetworkType { SMB, FTP, WEBDAV }
