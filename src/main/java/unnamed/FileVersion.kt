package unnamed

import java.io.File

/** One `.bak` copy kept by [FileVersionStore]: when it was taken, its size and the copy itself. */
data class FileVersion(val timestamp: Long, val size: Long, val file: File)
