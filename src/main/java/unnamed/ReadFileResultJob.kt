/*
 * Reads the file's text through TextFileIo and returns any failure as a Result instead of throwing
 * it.
 */
package unnamed

import android.content.Context

class ReadFileResultJob(private val context: Context, private val path: String) {
    suspend operator fun invoke() = runCatching { TextFileIo.readText(context, path) }
}
