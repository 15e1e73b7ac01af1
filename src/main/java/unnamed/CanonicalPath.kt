/*
 * Resolves the file's canonical absolute path into a FilePath; reading canonicalFile can throw
 * IOException.
 */
package unnamed

import java.io.File

fun File.canonicalPath(): FilePath = filePathOf(canonicalFile.absolutePath)
