package unnamed

import java.io.File

/**
 * Outgoing content backed by the supplied [file].
 */
class FileContent(
    val file: File,
    val contentType: gh4 = q87.a(gh4.f, file),
) : pbd.d() {
    init {
        if (!file.exists()) {
            atl.a("No such file ", file.absolutePath)
            // The call above is expected to throw.
            throw NullPointerException()
        }

        val lastModified = file.lastModified()
        kwk.b(this, kwk.a(this) + wma.a(lastModified))
    }

    override fun a(): Long = file.length()

    override fun b(): gh4 = contentType

    override fun g(): e22 = c77.b(file, 0L, 0L, null, 7, null)
}
