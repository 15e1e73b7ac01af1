package unnamed

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream

/**
 * The HTML viewer's WebView client: no navigation and no resource loads beyond the document
 * itself. A stopped renderer is reported to [onRendererStopped] instead of taking the app down.
 */
class SandboxedWebViewClient(private val onRendererStopped: () -> Unit) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true

    /** Every sub-resource request gets an empty response, so nothing is fetched. */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse =
        WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", emptyMap(), ByteArrayInputStream(ByteArray(0)))

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail?): Boolean {
        onRendererStopped()
        return true
    }
}
