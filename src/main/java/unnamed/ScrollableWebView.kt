/*
 * A WebView that reports how far its content extends below the view, never less than zero.
 */
package unnamed

import android.content.Context
import android.webkit.WebView

class ScrollableWebView(context: Context) : WebView(context) {
  val scrollOverflow get() = (computeVerticalScrollRange() - height).coerceAtLeast(0)
}
