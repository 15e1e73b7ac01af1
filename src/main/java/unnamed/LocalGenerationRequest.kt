/*
 * Holds what one on-device generation run needs: model, prompt, token limits.
 */
package unnamed

import java.io.File

data class LocalGenerationRequest(
    val modelFile: File,
    val prompt: String,
    val contextTokens: Int,
    val maxTokens: Int,
)
