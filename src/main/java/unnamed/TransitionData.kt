/*
 * Data class bundling optional fade, slide, size, scale and veil parts with a hold flag and an
 * effects map.
 */
package unnamed

data class TransitionData(
    val fade: l47? = null,
    val slide: t2i? = null,
    val changeSize: ih2? = null,
    val scale: hmg? = null,
    val veil: dvk? = null,
    val hold: Boolean = false,
    val effectsMap: Map<Any?, Any?> = mapOf(),
)
