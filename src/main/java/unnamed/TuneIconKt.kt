package unnamed

// Built once, then reused.
private var tuneIcon: so9? = null

/**
 * The first access builds and stores the icon. Every later access returns the stored instance.
 */
val za9.Tune: so9 get() {
    if (tuneIcon != null) return tuneIcon!!
    // A 24 by 24 size and viewport, so the path coordinates below are in a 24-unit space.
    val builder = so9.a("Rounded.Tune", kv5.l(24.0f), kv5.l(24.0f), 24.0f, 24.0f, 0L, 0, false, 96, null)
    val fillType = kuk.a()
    val fill = mbi(fv2.b.a(), null)
    val strokeCap = hui.a.a()
    val strokeJoin = iui.a.a()
    val path = vnd()
    // The path holds several closed subpaths. Each starts at the point given to k and ends at c.
    path.k(3.0f, 18.0f)
    path.e(0.0f, 0.55f, 0.45f, 1.0f, 1.0f, 1.0f)
    path.h(5.0f)
    path.p(-2.0f)
    path.i(4.0f, 17.0f)
    path.e(-0.55f, 0.0f, -1.0f, 0.45f, -1.0f, 1.0f)
    path.c()
    path.k(3.0f, 6.0f)
    path.e(0.0f, 0.55f, 0.45f, 1.0f, 1.0f, 1.0f)
    path.h(9.0f)
    path.i(13.0f, 5.0f)
    path.i(4.0f, 5.0f)
    path.e(-0.55f, 0.0f, -1.0f, 0.45f, -1.0f, 1.0f)
    path.c()
    path.k(13.0f, 20.0f)
    path.p(-1.0f)
    path.h(7.0f)
    path.e(0.55f, 0.0f, 1.0f, -0.45f, 1.0f, -1.0f)
    path.n(-0.45f, -1.0f, -1.0f, -1.0f)
    path.h(-7.0f)
    path.p(-1.0f)
    path.e(0.0f, -0.55f, -0.45f, -1.0f, -1.0f, -1.0f)
    path.n(-1.0f, 0.45f, -1.0f, 1.0f)
    path.p(4.0f)
    path.e(0.0f, 0.55f, 0.45f, 1.0f, 1.0f, 1.0f)
    path.n(1.0f, -0.45f, 1.0f, -1.0f)
    path.c()
    path.k(7.0f, 10.0f)
    path.p(1.0f)
    path.i(4.0f, 11.0f)
    path.e(-0.55f, 0.0f, -1.0f, 0.45f, -1.0f, 1.0f)
    path.n(0.45f, 1.0f, 1.0f, 1.0f)
    path.h(3.0f)
    path.p(1.0f)
    path.e(0.0f, 0.55f, 0.45f, 1.0f, 1.0f, 1.0f)
    path.n(1.0f, -0.45f, 1.0f, -1.0f)
    path.p(-4.0f)
    path.e(0.0f, -0.55f, -0.45f, -1.0f, -1.0f, -1.0f)
    path.n(-1.0f, 0.45f, -1.0f, 1.0f)
    path.c()
    path.k(21.0f, 12.0f)
    path.e(0.0f, -0.55f, -0.45f, -1.0f, -1.0f, -1.0f)
    path.h(-9.0f)
    path.p(2.0f)
    path.h(9.0f)
    path.e(0.55f, 0.0f, 1.0f, -0.45f, 1.0f, -1.0f)
    path.c()
    path.k(16.0f, 9.0f)
    path.e(0.55f, 0.0f, 1.0f, -0.45f, 1.0f, -1.0f)
    path.i(17.0f, 7.0f)
    path.h(3.0f)
    path.e(0.55f, 0.0f, 1.0f, -0.45f, 1.0f, -1.0f)
    path.n(-0.45f, -1.0f, -1.0f, -1.0f)
    path.h(-3.0f)
    path.i(17.0f, 4.0f)
    path.e(0.0f, -0.55f, -0.45f, -1.0f, -1.0f, -1.0f)
    path.n(-1.0f, 0.45f, -1.0f, 1.0f)
    path.p(4.0f)
    path.e(0.0f, 0.55f, 0.45f, 1.0f, 1.0f, 1.0f)
    path.c()
    // All fill and stroke arguments are fixed, so every build would produce the same icon. Storing
    // it here is what makes later calls cheap.
    tuneIcon = so9.a.d(
        builder, path.f(), fillType, "", fill, 1.0f, null, 1.0f, 1.0f,
        strokeCap, strokeJoin, 1.0f, 0.0f, 0.0f, 0.0f, 14336, null
    ).f()

    return tuneIcon!!
}
