/*
 * Stateless wrapper that hands an extract request to MediaEditor.extractTool.
 */
package unnamed

import android.content.Context
import android.net.Uri

class ToolExtractTask {
    /**
     * Arguments, progress callback and the returned Result all pass through unchanged.
     */
    suspend fun runExtract(
        context: Context,
        videoUri: Uri,
        outputName: String,
        progressCallback: (Int) -> Unit,
    ): Result<Unit> = MediaEditor.extractTool(context, videoUri, outputName, progressCallback)
}
