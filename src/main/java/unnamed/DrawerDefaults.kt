/*
 * Supplies default drawer values. Colors, shape and window insets are looked up in the current
 * composition through a q74 composer, while widths, padding and elevation are plain Float values
 * read once, when the object is first initialized. Each composable getter wraps its lookup between
 * u74.n and u74.m, and both calls are guarded by u74.k(). The changed flags go only to u74.n, and
 * every lookup passes 6 as its final argument along with the composer.
 */
package unnamed

object DrawerDefaults {
    fun scrimColor(composer: q74, changed: Int): Long {
        // The closing u74.m() sits behind a second u74.k() check, so the pairing relies on that
        // check giving the same answer before and after the lookup.
        if (u74.k()) {
            u74.n(
                -1055074989, changed, -1,
                "androidx.compose.material3.DrawerDefaults.<get-scrimColor> (NavigationDrawer.kt:1070)"
            )
        }
        // The color resolved from oog.a.a() goes to fv2.k together with 0.32f and the value 14,
        // and the result is returned unchanged.
        val color = fv2.k(fw2.k(oog.a.a(), composer, 6), 0.32f, 0.0f, 0.0f, 0.0f, 14, null)
        if (u74.k()) {
            u74.m()
        }
        return color
    }

    fun modalContainerColor(composer: q74, changed: Int): Long {
        if (u74.k()) {
            u74.n(
                706424321, changed, -1,
                "androidx.compose.material3.DrawerDefaults.<get-modalContainerColor> (NavigationDrawer.kt:1089)"
            )
        }
        val color = fw2.k(klc.a.c(), composer, 6)
        if (u74.k()) {
            u74.m()
        }
        return color
    }

    /**
     * minWidth and maxWidth both read klc.a.e(), so the two values are equal.
     */
    val minWidth: Float = klc.a.e()

    fun standardContainerColor(composer: q74, changed: Int): Long {
        if (u74.k()) {
            u74.n(
                -125949421, changed, -1,
                "androidx.compose.material3.DrawerDefaults.<get-standardContainerColor> (NavigationDrawer.kt:1085)"
            )
        }
        val color = fw2.k(klc.a.d(), composer, 6)
        if (u74.k()) {
            u74.m()
        }
        return color
    }

    val windowPadding: Float = klc.a.b()

    val maxWidth: Float = klc.a.e()

    val elevation: Float = ih6.a.a()

    fun shape(composer: q74, changed: Int): xoh {
        if (u74.k()) {
            u74.n(928378975, changed, -1, "androidx.compose.material3.DrawerDefaults.<get-shape> (NavigationDrawer.kt:1066)")
        }
        val shape = lph.f(klc.a.a(), composer, 6)
        if (u74.k()) {
            u74.m()
        }
        return shape
    }

    fun windowInsets(composer: q74, changed: Int): zgl {
        if (u74.k()) {
            u74.n(
                -909973510, changed, -1,
                "androidx.compose.material3.DrawerDefaults.<get-windowInsets> (NavigationDrawer.kt:1098)"
            )
        }
        val baseInsets = v1j.a(zgl.a, composer, 6)
        val firstSides = jjl.a.i()
        val secondSides = jjl.a.g()
        // The sides from jjl.a.i() and jjl.a.g() are joined by jjl.n and then applied to the base
        // insets through yil.f.
        val insets = yil.f(baseInsets, jjl.n(firstSides, secondSides))
        if (u74.k()) {
            u74.m()
        }
        return insets
    }
}
