/*
 * Suspending extension that passes the context and this Uri to openRetriever.
 */
package unnamed

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri

private suspend fun Uri.asRetriever(context: Context): MediaMetadataRetriever =
    openRetriever(context, this)
