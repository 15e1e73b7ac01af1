/*
 * Reads a saved version through TextFileIo and turns any failure into null.
 */
package unnamed

import android.content.Context

class RestoreVersionLoadJob(
    private val context: Context,
    private val path: String
) {

    suspend operator fun invoke(): RestoredVersion? = runCatching {
        TextFileIo.readText(context, path)
    }.getOrNull()
}
