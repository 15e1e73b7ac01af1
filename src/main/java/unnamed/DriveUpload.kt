/*
 * Holds an upload's name, MIME type, size in bytes and a function that supplies its content as an
 * InputStream.
 */
package unnamed

import java.io.InputStream

data class DriveUpload(
    val name: String,
    val mimeType: String,
    val size: Long,
    val open: () -> InputStream
)
