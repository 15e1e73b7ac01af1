/*
 * Builds a two-way converter between fv2 and t10 through ww2.a.x(), converting back into the
 * requested colorSpace.
 */
package unnamed

private val a: (gw2) -> jak<fv2, t10> = { colorSpace ->
    huk.s(
        { color: fv2 ->
            val oklab = color.i(ww2.a.x())
            t10(oklab.n(), oklab.r(), oklab.q(), oklab.o())
        },
        { vector: t10 ->
            val l = vector.g().coerceIn(0f, 1f)
            val a = vector.h().coerceIn(-0.5f, 0.5f)
            val b = vector.i().coerceIn(-0.5f, 0.5f)
            val alpha = vector.f().coerceIn(0f, 1f)

            mv2.a(l, a, b, alpha, ww2.a.x()).i(colorSpace)
        }
    )
}

val fv2.a.VectorConverter: (gw2) -> jak<fv2, t10>
    get() = a
