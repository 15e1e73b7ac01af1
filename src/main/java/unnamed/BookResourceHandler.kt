package unnamed

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream

/**
 * Serves a book's resources and themed pages to the reader's WebView through a virtual host.
 */
internal class BookResourceHandler(private val book: EpubBook) {

    /**
     * Answers requests to the book's virtual host with the matching resource, or an empty body if
     * there is none. Requests to other hosts are left to the WebView.
     */
    fun interceptRequest(request: WebResourceRequest): WebResourceResponse? {
        val url = request.url ?: return null
        // Returning null for other hosts lets the WebView load them normally.
        if (url.host != "reader-assets.example") return null

        // Only the last path segment is looked up, so "text/ch1/a.css" becomes "a.css". A URL with
        // no path gets an empty body.
        val path = url.path?.substringAfterLast('/') ?: return emptyResponse()
        // A resource that is missing still gets an empty response. Returning null would let the
        // WebView try to fetch the virtual host itself.
        return book.readResource(path)?.let { bytes ->
            WebResourceResponse(guessMimeType(path), null, ByteArrayInputStream(bytes))
        } ?: emptyResponse()
    }

    /**
     * CSS for the current theme, as a style element to put into a page's head.
     */
    fun buildThemeCss(prefs: ReaderPrefs): String {
        // This when covers the three themes exhaustively, so a new theme breaks compilation here
        // and in foreground. The link colour falls back to the light value.
        val background = when (prefs.theme) {
            ReaderTheme.LIGHT -> "#FFFFFF"
            ReaderTheme.SEPIA -> "#F4ECD8"
            ReaderTheme.DARK -> "#121212"
        }
        val foreground = when (prefs.theme) {
            ReaderTheme.LIGHT -> "#1A1A1A"
            ReaderTheme.SEPIA -> "#3A2F21"
            ReaderTheme.DARK -> "#E4E4E4"
        }
        val link = when (prefs.theme) {
            ReaderTheme.DARK -> "#9EC9FF"
            else -> "#1A5FB4"
        }
        val font = if (prefs.serif) "Georgia, 'Times New Roman', serif" else "system-ui, sans-serif"
        return """
            <style>
              html, body {
                background: $background !important;
                color: $foreground !important;
                font-family: $font !important;
                font-size: ${prefs.fontSize}% !important;
                line-height: ${prefs.lineSpacing} !important;
                margin: 0;
                padding: 20px 18px 64px 18px;
                /* Long words and URLs in a narrow column would otherwise force sideways scrolling,
                   which breaks the whole point of reflowable text. */
                overflow-wrap: break-word;
                -webkit-text-size-adjust: none;
              }
              /* Cap media to the column so a full-width illustration cannot introduce a horizontal
                 scrollbar, and keep its aspect ratio. */
              img, svg, video { max-width: 100% !important; height: auto !important; }
              table { max-width: 100%; display: block; overflow-x: auto; }
              a { color: $link !important; }
              /* Books frequently hard-code black text on a white block; that is unreadable in dark
                 mode, so inherit instead. */
              p, div, span, li, td, th, h1, h2, h3, h4, h5, h6, blockquote {
                background: transparent !important;
                color: inherit !important;
              }
              ::selection { background: rgba(120, 160, 255, 0.4); }
            </style>
        """.trimIndent()
    }

    /** Empty body response for resources the book does not contain. */
    fun emptyResponse(): WebResourceResponse {
        return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(byteArrayOf()))
    }

    fun guessMimeType(href: String): String {
        // The extension is matched case-insensitively, so "Cover.JPG" gives image/jpeg. A name
        // with no dot falls to octet-stream.
        return when (href.substringAfterLast('.', "").lowercase()) {
            "xhtml", "html", "htm" -> "text/html"
            "css" -> "text/css"
            "js" -> "application/javascript"
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "svg" -> "image/svg+xml"
            "ttf" -> "font/ttf"
            "otf" -> "font/otf"
            "woff" -> "font/woff"
            "woff2" -> "font/woff2"
            else -> "application/octet-stream"
        }
    }

    /**
     * Loads a page of the book with the theme CSS inserted before its closing head tag, or in
     * front of the page if it has none. Returns null if the book has no such resource.
     */
    fun loadThemedPage(href: String, prefs: ReaderPrefs): String? {
        val bytes = book.readResource(href) ?: return null
        // Always decoded as UTF-8, whatever charset the page declares.
        val html = String(bytes, Charsets.UTF_8)
        val css = buildThemeCss(prefs)
        // Finds the first "</head>" in any letter case.
        val headEnd = html.indexOf("</head>", ignoreCase = true)
        if (headEnd >= 0) {
            // The style goes last in the head, after the page's own styles.
            return html.substring(0, headEnd) + css + html.substring(headEnd)
        }
        return css + html
    }

    /** URL under the virtual host at which the given resource is served. */
    fun resourceUrl(href: String): String {
        return "https://reader-assets.example/" + book.pathFor(href)
    }

    companion object
}
