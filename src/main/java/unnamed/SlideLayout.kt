/*
 * Holds a slide part with its optional text styles and color overrides.
 */
package unnamed

internal class SlideLayout(
    val part: SlidePart,
    val master: ThemedTextStyles?,
    val colorOverride: Map<String, String>?
)
