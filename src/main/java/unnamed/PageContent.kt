/*
 * Exposes a page's image content with a flag for whether it is ready.
 */
package unnamed

internal interface PageContent {
    val content: ImageContent
    val isReady: Boolean
}
