/*
 * Stateless wrapper that hands a convert request to MediaEditor.convertTool.
 */
package unnamed

import android.content.Context
import android.net.Uri

class ToolConvertTask {
    /**
     * Arguments, progress callback and the returned Result all pass through unchanged.
     */
    suspend fun runConvert(
        context: Context,
        videoUri: Uri,
        outputName: String,
        progressCallback: (Int) -> Unit,
    ): Result<Unit> = MediaEditor.convertTool(context, videoUri, outputName, progressCallback)
}
