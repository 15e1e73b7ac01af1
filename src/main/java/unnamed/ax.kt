/*
 * Holds a weight and a style, and lazily loads a Typeface through the subclass's f, caching it in
 * h.
 */
package unnamed

import android.content.Context
import android.graphics.Typeface

internal abstract class ax(
    weight: ht7,
    style: Int,
    variationSettings: os7.d
) : mu(vr7.a.b(), bx.a, variationSettings) {

    private val e: ht7 = weight
    private val f: Int = style

    final override fun b(): ht7 = e

    final override fun c(): Int = f

    abstract fun f(context: Context): Typeface?

    private var g = false
    private var h: Typeface? = null

    fun g(context: Context): Typeface? {
        // f runs at most once, on the first g call, and a null result stays cached afterwards
        // unless h(...) supplies a value.
        if (!g && h == null) {
            h = f(context)
        }
        g = true
        return h
    }

    fun h(h: Typeface?) {
        this.h = h
    }
}
