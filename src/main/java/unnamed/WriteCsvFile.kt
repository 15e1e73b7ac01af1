package unnamed

import java.io.File

/**
 * Writes [bytes] to a hidden temp file beside [target] and swaps it in. [beforeReplace] runs only
 * when [source] itself is overwritten, as in [ZipArchiveRewriter.rewrite].
 */
suspend fun writeCsvFile(source: File, target: File, bytes: ByteArray, beforeReplace: suspend () -> Unit) {
    val dir = target.absoluteFile.parentFile ?: error("The folder is unavailable.")
    val temp = File(dir, ".${target.name}.fylo-tmp")
    try {
        temp.writeBytes(bytes)
        if (target.absoluteFile == source.absoluteFile && target.exists()) {
            beforeReplace()
        }
        if (!temp.renameTo(target)) {
            temp.copyTo(target, overwrite = true)
            temp.delete()
        }
    } catch (error: Throwable) {
        temp.delete()
        throw error
    }
}
