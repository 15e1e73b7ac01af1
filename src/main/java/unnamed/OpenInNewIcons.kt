package unnamed

private var cachedIcon: so9? = null

public val za9.OpenInNew: so9
    get() {
        // Built once on first read; later reads return that same cached instance
        if (cachedIcon != null) return cachedIcon!!
        // The 24 by 24 viewport matches the 24dp default size, so one unit draws as one dp
        cachedIcon = so9.a(
            name = "Rounded.OpenInNew",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
            autoMirror = false
        ).apply {
            path(
                fill = mbi(fv2.b.a()),
                fillAlpha = 1f,
                stroke = null,
                strokeAlpha = 1f,
                strokeLineWidth = 1f,
                strokeLineCap = hui.a.a(),
                strokeLineJoin = iui.a.a(),
                strokeLineMiter = 1f,
                pathFillType = kuk.a()
            ) {
                // Coordinates below are in viewport units, 0 to 24 on each axis; each c() closes a
                // subpath
                k(18f, 19f)
                g(6f)
                e(-0.55f, 0f, -1f, -0.45f, -1f, -1f)
                o(6f)
                e(0f, -0.55f, 0.45f, -1f, 1f, -1f)
                h(5f)
                e(0.55f, 0f, 1f, -0.45f, 1f, -1f)
                n(-0.45f, -1f, -1f, -1f)
                g(5f)
                e(-1.11f, 0f, -2f, 0.9f, -2f, 2f)
                p(14f)
                e(0f, 1.1f, 0.9f, 2f, 2f, 2f)
                h(14f)
                e(1.1f, 0f, 2f, -0.9f, 2f, -2f)
                p(-6f)
                e(0f, -0.55f, -0.45f, -1f, -1f, -1f)
                n(-1f, 0.45f, -1f, 1f)
                p(5f)
                e(0f, 0.55f, -0.45f, 1f, -1f, 1f)
                c()
                k(14f, 4f)
                e(0f, 0.55f, 0.45f, 1f, 1f, 1f)
                h(2.59f)
                j(-9.13f, 9.13f)
                e(-0.39f, 0.39f, -0.39f, 1.02f, 0f, 1.41f)
                e(0.39f, 0.39f, 1.02f, 0.39f, 1.41f, 0f)
                i(19f, 6.41f)
                o(9f)
                e(0f, 0.55f, 0.45f, 1f, 1f, 1f)
                n(1f, -0.45f, 1f, -1f)
                o(4f)
                e(0f, -0.55f, -0.45f, -1f, -1f, -1f)
                h(-5f)
                e(-0.55f, 0f, -1f, 0.45f, -1f, 1f)
                c()
            }
        }.f()
        return cachedIcon!!
    }
