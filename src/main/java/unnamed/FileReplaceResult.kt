package unnamed

import java.io.File

/** The file an edited image was written to, and whether it replaced the source itself. */
data class FileReplaceResult(val file: File, val replacedOriginal: Boolean)
