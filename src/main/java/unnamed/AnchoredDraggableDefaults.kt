/*
 * Gives the default threshold and specs for anchored dragging, and builds a fling behavior that is
 * remembered in the composition. flingBehavior swaps in the stored defaults for omitted arguments,
 * reads the density, and reuses the cached behavior unless one of its inputs changed.
 */
package unnamed

object AnchoredDraggableDefaults {
    private val b: l10<Float> = m10.l(0, 0, null, 7, null)
    private val c: (Float) -> Float = ::a
    private val d: yx4<Float> = ay4.c(0.0F, 0.0F, 3, null)

    /**
     * Default threshold: half of the given distance.
     */
    fun a(f: Float): Float {
        // A distance of 100 gives a threshold of 50.
        return f / 2.0F
    }

    /**
     * Returns the fling behavior for [state], remembered for the current density and the given
     * arguments. Bit 2 of [defaults] selects the default threshold, bit 4 the default animation spec.
     */
    fun <T> flingBehavior(
        state: zp<T>,
        positionalThreshold: ((Float) -> Float)?,
        animationSpec: l10<Float>?,
        composer: q74,
        changed: Int,
        defaults: Int
    ): d9j {
        var threshold = positionalThreshold
        var spec = animationSpec
        // A set bit replaces the argument even when a value was passed.
        if ((defaults and 2) != 0) {
            threshold = c
        }
        if ((defaults and 4) != 0) {
            spec = b
        }
        if (u74.k()) {
            u74.n(
                -952742024, changed, -1,
                "androidx.compose.foundation.gestures.AnchoredDraggableDefaults.flingBehavior (AnchoredDraggable.kt:1523)"
            )
        }
        val density = composer.o(h94.g())
        val densityChanged = composer.W(density)
        // State and threshold are checked with composer.W only when their bits in changed leave it
        // open; bits equal to 4 or 32 count as changed at once, while density and spec are always
        // compared.
        val invalid = ((changed and 0xe xor 6) > 4 && composer.W(state) || (changed and 6) == 4) or densityChanged or
                ((changed and 0x70 xor 0x30) > 32 && composer.W(threshold) || (changed and 0x30) == 32) or
                composer.W(spec)
        var value = composer.E()
        // Rebuilds when any input changed or the slot holds nothing yet.
        if (invalid || value === q74.a.a()) {
            value = rp.s(state, density, threshold, spec)
            composer.u(value)
        }
        val behavior = value as d9j
        if (u74.k()) {
            u74.m()
        }
        return behavior
    }

    fun c(): yx4<Float> = d

    fun d(): (Float) -> Float = c

    fun e(): l10<Float> = b
}
