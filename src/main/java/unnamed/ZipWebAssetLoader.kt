/*
 * Serves files from a zip archive as WebView responses. It returns null when the loader is closed,
 * the type is unknown or the read fails, and loading and closing share one lock.
 */
package unnamed

import android.webkit.WebResourceResponse
import java.io.File
import java.util.zip.ZipFile

internal class ZipWebAssetLoader(
    file: File,
) : AutoCloseable {
    private val zipFile = ZipFile(file)

    @Volatile
    private var closed = false

    @Synchronized
    fun loadResponse(partPath: String): WebResourceResponse? {
        if (closed) return null

        // Paths that imageMimeType gives no type for are refused before the zip is read.
        val mimeType = ColorParser.imageMimeType(partPath) ?: return null

        val bytes = runCatching {
            ColorParser.readZipEntry(
                zip = zipFile,
                path = partPath,
                maxBytes = LIMIT.toLong(),
            )
        }.getOrNull() ?: return null

        return WebResourceResponse(
            mimeType,
            null,
            bytes.inputStream(),
        ).apply {
            responseHeaders = mapOf(
                "Cache-Control" to "no-store",
                "X-Content-Type-Options" to "nosniff",
            )
        }
    }

    @Synchronized
    override fun close() {
        if (closed) return
        // The flag is set before closing, so a second close or a later load returns early even if
        // ZipFile.close throws.
        closed = true

        runCatching {
            zipFile.close()
        }
    }

    companion object {
        private const val LIMIT = 3_072 * 1_024 * 16
    }
}
