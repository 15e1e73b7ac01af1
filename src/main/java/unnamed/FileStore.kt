package unnamed

import android.content.Context
import android.net.Uri
import android.os.Environment
import java.io.File
import java.io.OutputStream

/** Where received files go: Download/Fylo, written to a .part file first and renamed when complete. */
object FileStore {
    /** Keeps the last path segment of a sender's name and drops control characters. */
    fun sanitizeName(name: String): String =
        name.substringAfterLast('/').substringAfterLast('\\')
            .filterNot { it.isISOControl() }
            .trim()
            .takeIf { it.isNotEmpty() && it != "." && it != ".." }
            ?: "received-file"

    fun stage(context: Context, name: String): StagedFile {
        val base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            ?.takeIf { it.isDirectory || it.mkdirs() }
            ?: context.getExternalFilesDir(null)
            ?: context.filesDir
        val dir = File(base, "Fylo").apply { mkdirs() }
        return StagedFile(dir, sanitizeName(name))
    }

    class StagedFile internal constructor(private val dir: File, private val name: String) {
        private val part = File(dir, "$name.part")

        /** The final file's Uri once commit has run; null before. */
        var uri: Uri? = null
            private set

        fun openOutput(): OutputStream = part.outputStream()

        fun commit() {
            var target = File(dir, name)
            var index = 1
            while (target.exists()) {
                val base = name.substringBeforeLast('.')
                val ext = name.substringAfterLast('.', "")
                target = File(dir, if (ext.isEmpty()) "$base ($index)" else "$base ($index).$ext")
                index++
            }
            check(part.renameTo(target)) { "The received file couldn't be saved." }
            uri = Uri.fromFile(target)
        }

        fun discard() {
            part.delete()
        }
    }
}
