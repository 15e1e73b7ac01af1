package unnamed

/** An SMB path that names no share, or a share root where a file or folder is needed. */
class InvalidSmbPathException : IllegalArgumentException("Choose a folder inside an SMB share.")
