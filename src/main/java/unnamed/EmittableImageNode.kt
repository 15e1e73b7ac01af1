/*
 * Holds an image element's modifier, provider, color filter parameters and content scale as
 * mutable fields, and can produce a shallow copy and a readable description.
 */
package unnamed

internal class EmittableImageNode : Emittable {
    override var modifier: rl8 = rl8

    var provider: ImageProvider? = null

    var colorFilterParams: ColorFilterParams? = null

    var contentScale: ContentScale = ContentScale.c

    /**
     * Only references are copied, so the copy shares the same provider and filter objects.
     */
    override fun copy(): Emittable =
        EmittableImageNode().also {
            it.modifier = modifier
            it.provider = provider
            it.colorFilterParams = colorFilterParams
            it.contentScale = contentScale
        }

    override fun toString(): String =
        "EmittableImage(modifier=$modifier, provider=$provider, colorFilterParams=$colorFilterParams, " +
            "contentScale=$contentScale)"
}
