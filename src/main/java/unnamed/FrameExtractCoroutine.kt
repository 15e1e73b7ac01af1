/*
 * Suspending extension that asks retrieveVideoFrame for a frame at timeUs, passing a fixed 320.
 */
package unnamed

import android.media.MediaMetadataRetriever

private suspend fun MediaMetadataRetriever.frameSuspend(timeUs: Long) =
    retrieveVideoFrame(this, timeUs, 320)
