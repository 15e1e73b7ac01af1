/*
 * Releases this retriever and wraps any exception thrown in the returned Result.
 */
package unnamed

import android.media.MediaMetadataRetriever

private suspend fun MediaMetadataRetriever.releaseSuspend() =
    runCatching { release() }
