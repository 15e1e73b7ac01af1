/*
 * Pairs an ordered list of paths with a separate anchor path.
 */
package unnamed

data class ViewerPlaylist(
    val anchorPath: String,
    val paths: List<String>
)
