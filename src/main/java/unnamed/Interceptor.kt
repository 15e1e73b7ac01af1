/*
 * Declares a suspending step that reads a chain's ImageRequest and target Size and produces an
 * ImageResult.
 */
package unnamed

import coil3.request.ImageRequest
import coil3.request.ImageResult
import coil3.size.Size

fun interface Interceptor {

    suspend fun intercept(chain: Chain): ImageResult

    /**
     * A chain of [Interceptor]s.
     */
    interface Chain {

        val request: ImageRequest

        val size: Size
    }
}
