/*
 * Writes the given text to the file path in the chosen charset through TextFileIo and passes the
 * createVersion flag along. Any exception propagates to the caller.
 */
package unnamed

import android.content.Context
import java.nio.charset.Charset

class WriteFileJob(
    private val context: Context,
    private val path: String,
    private val text: String,
    private val charset: Charset,
    private val createVersion: Boolean
) {

    suspend operator fun invoke() {
        TextFileIo.writeText(context, path, text, charset, createVersion)
    }
}
