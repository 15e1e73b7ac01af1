package unnamed

import java.io.File

/**
 * Writes the response body to [file] and returns the number of bytes copied.
 */
private class FileDownloader(
    private val file: File
) : (HttpResponse) -> Long? {

    override fun invoke(response: HttpResponse): Long? {
        val body = response.body
        // A missing body is reported through fail and yields null.
        if (body == null) {
            fail("The WebDAV server returned an empty file response.")
            return null
        }

        // Both streams are closed by use; the result is the number of bytes copied.
        return body.byteStream().use { input ->
            file.outputStream().buffered(8192).use { output ->
                input.copyTo(output, 262144)
            }
        }
    }
}
