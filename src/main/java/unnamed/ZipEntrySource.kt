/*
 * Describes one ZIP entry: its name, directory flag and optional content file.
 */
package unnamed

import java.io.File

class ZipEntrySource(
    val file: File?,
    val name: String,
    val isDirectory: Boolean,
)
