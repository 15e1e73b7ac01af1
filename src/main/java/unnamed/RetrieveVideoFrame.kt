package unnamed

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The frame of [retriever]'s video nearest [timeUs], with its longer edge at most [maxEdge]; null when none. */
suspend fun retrieveVideoFrame(retriever: MediaMetadataRetriever, timeUs: Long, maxEdge: Int): Bitmap? =
    withContext(Dispatchers.IO) {
        runCatching { retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) }
            .getOrNull()
            ?.let { scaleToEdge(it, maxEdge) }
    }
