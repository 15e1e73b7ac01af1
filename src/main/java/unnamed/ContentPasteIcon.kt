package unnamed

@JvmField
var cachedContentPaste: so9? = null

public val za9.getContentPaste: so9
    get() {
        // Reading the field into a local lets the null check and the returned value agree, since a
        // top-level var cannot be smart-cast.
        val cached = cachedContentPaste
        if (cached != null) {
            return cached
        }
        // Width and height are both 24.0f; every absolute point given to the path stays inside
        // 0..24.
        val builder = so9.a("Rounded.ContentPaste", kv5.l(24.0f), kv5.l(24.0f), 24.0f, 24.0f, 0L, 0, false, 96, null)
        val pathFillType = kuk.a()
        val fill = mbi(fv2.b.a(), null)
        val strokeLineCap = hui.a.a()
        val strokeLineJoin = iui.a.a()
        val path = vnd()
        // Three groups follow, opened at (19, 2), (12, 2) and (18, 20) and each ended by c().
        path.k(19.0f, 2.0f)
        path.h(-4.18f)
        path.d(14.4f, 0.84f, 13.3f, 0.0f, 12.0f, 0.0f)
        path.m(9.6f, 0.84f, 9.18f, 2.0f)
        path.i(5.0f, 2.0f)
        path.e(-1.1f, 0.0f, -2.0f, 0.9f, -2.0f, 2.0f)
        path.p(16.0f)
        path.e(0.0f, 1.1f, 0.9f, 2.0f, 2.0f, 2.0f)
        path.h(14.0f)
        path.e(1.1f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f)
        path.i(21.0f, 4.0f)
        path.e(0.0f, -1.1f, -0.9f, -2.0f, -2.0f, -2.0f)
        path.c()
        path.k(12.0f, 2.0f)
        path.e(0.55f, 0.0f, 1.0f, 0.45f, 1.0f, 1.0f)
        path.n(-0.45f, 1.0f, -1.0f, 1.0f)
        path.n(-1.0f, -0.45f, -1.0f, -1.0f)
        path.n(0.45f, -1.0f, 1.0f, -1.0f)
        path.c()
        path.k(18.0f, 20.0f)
        path.i(6.0f, 20.0f)
        path.e(-0.55f, 0.0f, -1.0f, -0.45f, -1.0f, -1.0f)
        path.i(5.0f, 5.0f)
        path.e(0.0f, -0.55f, 0.45f, -1.0f, 1.0f, -1.0f)
        path.h(1.0f)
        path.p(1.0f)
        path.e(0.0f, 1.1f, 0.9f, 2.0f, 2.0f, 2.0f)
        path.h(6.0f)
        path.e(1.1f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f)
        path.i(17.0f, 4.0f)
        path.h(1.0f)
        path.e(0.55f, 0.0f, 1.0f, 0.45f, 1.0f, 1.0f)
        path.p(14.0f)
        path.e(0.0f, 0.55f, -0.45f, 1.0f, -1.0f, 1.0f)
        path.c()
        val icon = so9.a.d(
            builder, path.f(), pathFillType, "", fill, 1.0f, null, 1.0f, 1.0f,
            strokeLineCap, strokeLineJoin, 1.0f, 0.0f, 0.0f, 0.0f, 14336, null
        ).f()
        // Stored before returning, so every later read returns this same instance without
        // rebuilding.
        cachedContentPaste = icon
        return icon
    }
