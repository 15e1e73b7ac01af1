package unnamed

/**
 * Built on first access and stored in labelCache, so later reads return that same instance. Path
 * points lie in the 24 by 24 viewport given to the builder.
 */
val za9.Label: so9
    get() {
        val cached = labelCache
        if (cached != null) {
            return cached
        }
        val builder = so9.a("Rounded.Label", kv5.l(24.0f), kv5.l(24.0f), 24.0f, 24.0f)
        val fillType = kuk.a()
        val fill = mbi(fv2.b.a())
        val strokeCap = hui.a.a()
        val strokeJoin = iui.a.a()
        val path = vnd().apply {
            k(17.63f, 5.84f)
            d(17.27f, 5.33f, 16.67f, 5.0f, 16.0f, 5.0f)
            i(5.0f, 5.01f)
            d(3.9f, 5.01f, 3.0f, 5.9f, 3.0f, 7.0f)
            p(10.0f)
            e(0.0f, 1.1f, 0.9f, 1.99f, 2.0f, 1.99f)
            i(16.0f, 19.0f)
            e(0.67f, 0.0f, 1.27f, -0.33f, 1.63f, -0.84f)
            j(3.96f, -5.58f)
            e(0.25f, -0.35f, 0.25f, -0.81f, 0.0f, -1.16f)
            j(-3.96f, -5.58f)
            c()
        }
        val icon = builder.d(path.f(), fillType, "", fill, 1.0f, null, 1.0f, 1.0f, strokeCap, strokeJoin, 1.0f).f()
        labelCache = icon
        return icon
    }

@JvmField
var labelCache: so9? = null
