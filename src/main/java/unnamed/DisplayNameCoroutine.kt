/*
 * Suspending extension that passes the context and this Uri to resolveDisplayName.
 */
package unnamed

import android.content.Context
import android.net.Uri

private suspend fun Uri.asDisplayName(context: Context): String =
    resolveDisplayName(context, this)
