/*
 * Opens the EPUB file at the given path and returns the open result.
 */
package unnamed

import java.io.File

internal suspend fun EpubOpenedLoader(path: String): Result<EpubBook> {
    return EpubBook.open(File(path))
}
