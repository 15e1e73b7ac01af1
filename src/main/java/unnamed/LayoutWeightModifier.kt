/*
 * Writes weight and fill into the parent data, reusing an existing e6g or creating a new one.
 */
package unnamed

class LayoutWeightModifier(
    var weight: Float,
    var fill: Boolean,
) : f7c.c(), mmd {
    override fun id5.m(parentData: Any?): e6g =
        (parentData as? e6g ?: e6g()).apply {
            g(weight)
            f(fill)
        }
}
