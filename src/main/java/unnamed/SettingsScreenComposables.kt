package unnamed

// Composable lambdas of the settings screen, created once and shared between recompositions.
object SettingsScreenComposables {
    /**
     * Every property passes the same number to h13.c and to u74.n, and no two properties share
     * one. Keep that pairing when adding or editing a lambda.
     */
    val settingsTitle =
        h13.c(-501233105, false, fz7<q74, Int, uhk> { composer, changed ->
            if (composer.q((changed and 3) != 2, changed and 1)) {
                // u74.n and u74.m are only called while u74.k() is true, and always as a pair
                // around the body, so they must stay balanced.
                if (u74.k()) {
                    u74.n(
                        -501233105, changed, -1,
                        "com.example.explorer.feature.settings.ComposableSingletons\$SettingsScreenKt.lambda\$-501233105.<anonymous> (SettingsScreen.kt:270)"
                    )
                }
                // 131070 = 0x1FFFE: bits 1–16 are set. Bit 0 is clear for the text and bit 17 for
                // the style from wpb. In every fkj.h call here a bit is clear exactly where the
                // slot holds a supplied value, so editing a slot means editing its bit too.
                fkj.h(
                    ssi.a(ief.Co, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                    null, wpb.a.e(composer, wpb.b).B(), composer, 0, 0, 131070
                )
                if (u74.k()) {
                    u74.m()
                }
            } else {
                composer.N()
            }
            // uhk.a is returned on both branches, including the skipped one.
            uhk.a
        }) as fz7<q74, Int, uhk>

    val backLabel =
        h13.c(-259316337, false, fz7<q74, Int, uhk> { composer, changed ->
            if (composer.q((changed and 3) != 2, changed and 1)) {
                if (u74.k()) {
                    u74.n(
                        -259316337, changed, -1,
                        "com.example.explorer.feature.settings.ComposableSingletons\$SettingsScreenKt.lambda\$-259316337.<anonymous> (SettingsScreen.kt:277)"
                    )
                }
                // Mask 12 sets bits 2 and 3, leaving the null and 0L slots at their defaults. The
                // 48 flag goes with the fixed second argument "Back".
                fa9.d(do0.a(xa9.a), "Back", null, 0L, composer, 48, 12)
                if (u74.k()) {
                    u74.m()
                }
            } else {
                composer.N()
            }
            uhk.a
        }) as fz7<q74, Int, uhk>

    val headerCard =
        h13.c(1722452982, false, hz7<k6g, q74, Int, uhk> { _, composer, changed ->
            if (composer.q((changed and 0x11) != 16, changed and 1)) {
                if (u74.k()) {
                    u74.n(
                        1722452982, changed, -1,
                        "com.example.explorer.feature.settings.ComposableSingletons\$SettingsScreenKt.lambda\$1722452982.<anonymous> (SettingsScreen.kt:288)"
                    )
                }
                val icon = si0.a(za9.a)
                val modifier = f7c.a
                val dimensions = oz1.a
                // Mask 8 (bit 3) defaults only the 0L slot. The modifier in slot 2 is supplied,
                // unlike backLabel's mask 12.
                fa9.d(icon, null, u1i.r(modifier, dimensions.s()), 0L, composer, 48, 8)
                // The icon, yci.a and the text are emitted in this order, so swapping these calls
                // changes the order of the children.
                yci.a(u1i.w(modifier, dimensions.t()), composer, 0)
                // 241662 is 262142 minus 4096 and 16384, clearing bits 12 and 14. That matches the
                // rlj.a.b() and 1 supplied in slots 12 and 14.
                fkj.h(
                    ssi.a(ief.en, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, rlj.a.b(),
                    false, 1, 0, null, null, composer, 0, 24960, 241662
                )
                if (u74.k()) {
                    u74.m()
                }
            } else {
                composer.N()
            }
            uhk.a
        }) as hz7<k6g, q74, Int, uhk>

    val sectionTitle =
        h13.c(-617926043, false, fz7<q74, Int, uhk> { composer, changed ->
            if (composer.q((changed and 3) != 2, changed and 1)) {
                if (u74.k()) {
                    u74.n(
                        -617926043, changed, -1,
                        "com.example.explorer.feature.settings.ComposableSingletons\$SettingsScreenKt.lambda\$-617926043.<anonymous> (SettingsScreen.kt:433)"
                    )
                }
                val text = ssi.a(ief.M3, composer, 0)
                val style = wpb.a.e(composer, wpb.b).y()
                // 131068 = 0x1FFFC clears bits 0, 1 and 17 for the supplied text, whd.n modifier
                // and style. The 48 flag pairs with the slot-1 modifier.
                fkj.h(
                    text, whd.n(f7c.a, bdi.a.c(), kv5.l(3.0f)), 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0,
                    false, 0, 0, null, style, composer, 48, 0, 131068
                )
                if (u74.k()) {
                    u74.m()
                }
            } else {
                composer.N()
            }
            uhk.a
        }) as fz7<q74, Int, uhk>

    val divider =
        h13.c(-460927645, false, fz7<q74, Int, uhk> { composer, changed ->
            if (composer.q((changed and 3) != 2, changed and 1)) {
                if (u74.k()) {
                    u74.n(
                        -460927645, changed, -1,
                        "com.example.explorer.feature.settings.ComposableSingletons\$SettingsScreenKt.lambda\$-460927645.<anonymous> (SettingsScreen.kt:491)"
                    )
                }
                boh.v4(composer, 0)
                if (u74.k()) {
                    u74.m()
                }
            } else {
                composer.N()
            }
            uhk.a
        }) as fz7<q74, Int, uhk>

    val itemText =
        h13.c(1462498591, false, hz7<k6g, q74, Int, uhk> { _, composer, changed ->
            if (composer.q((changed and 0x11) != 16, changed and 1)) {
                if (u74.k()) {
                    u74.n(
                        1462498591, changed, -1,
                        "com.example.explorer.feature.settings.ComposableSingletons\$SettingsScreenKt.lambda\$1462498591.<anonymous> (SettingsScreen.kt:625)"
                    )
                }
                // 262142 = 0x3FFFE leaves only bit 0 clear, so every slot after the text stays at
                // its default. The same mask recurs in the plain text lambdas below.
                fkj.h(
                    ssi.a(ief.Cn, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                    null, null, composer, 0, 0, 262142
                )
                if (u74.k()) {
                    u74.m()
                }
            } else {
                composer.N()
            }
            uhk.a
        }) as hz7<k6g, q74, Int, uhk>

    val itemSubtitle =
        h13.c(-286681716, false, hz7<k6g, q74, Int, uhk> { _, composer, changed ->
            if (composer.q((changed and 0x11) != 16, changed and 1)) {
                if (u74.k()) {
                    u74.n(
                        -286681716, changed, -1,
                        "com.example.explorer.feature.settings.ComposableSingletons\$SettingsScreenKt.lambda\$-286681716.<anonymous> (SettingsScreen.kt:1265)"
                    )
                }
                fkj.h(
                    ssi.a(ief.nn, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                    null, null, composer, 0, 0, 262142
                )
                if (u74.k()) {
                    u74.m()
                }
            } else {
                composer.N()
            }
            uhk.a
        }) as hz7<k6g, q74, Int, uhk>

    val itemLabel =
        h13.c(981916302, false, hz7<k6g, q74, Int, uhk> { _, composer, changed ->
            if (composer.q((changed and 0x11) != 16, changed and 1)) {
                if (u74.k()) {
                    u74.n(
                        981916302, changed, -1,
                        "com.example.explorer.feature.settings.ComposableSingletons\$SettingsScreenKt.lambda\$981916302.<anonymous> (SettingsScreen.kt:1269)"
                    )
                }
                fkj.h(
                    ssi.a(ief.b, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                    null, null, composer, 0, 0, 262142
                )
                if (u74.k()) {
                    u74.m()
                }
            } else {
                composer.N()
            }
            uhk.a
        }) as hz7<k6g, q74, Int, uhk>

    val itemDescription =
        h13.c(1917236115, false, fz7<q74, Int, uhk> { composer, changed ->
            if (composer.q((changed and 3) != 2, changed and 1)) {
                if (u74.k()) {
                    u74.n(
                        1917236115, changed, -1,
                        "com.example.explorer.feature.settings.ComposableSingletons\$SettingsScreenKt.lambda\$1917236115.<anonymous> (SettingsScreen.kt:1257)"
                    )
                }
                fkj.h(
                    ssi.a(ief.pn, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                    null, null, composer, 0, 0, 262142
                )
                if (u74.k()) {
                    u74.m()
                }
            } else {
                composer.N()
            }
            uhk.a
        }) as fz7<q74, Int, uhk>

    val itemHint =
        h13.c(-1743432172, false, fz7<q74, Int, uhk> { composer, changed ->
            if (composer.q((changed and 3) != 2, changed and 1)) {
                if (u74.k()) {
                    u74.n(
                        -1743432172, changed, -1,
                        "com.example.explorer.feature.settings.ComposableSingletons\$SettingsScreenKt.lambda\$-1743432172.<anonymous> (SettingsScreen.kt:1258)"
                    )
                }
                fkj.h(
                    ssi.a(ief.on, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                    null, null, composer, 0, 0, 262142
                )
                if (u74.k()) {
                    u74.m()
                }
            } else {
                composer.N()
            }
            uhk.a
        }) as fz7<q74, Int, uhk>

    val itemCaption =
        h13.c(-1059858830, false, hz7<k6g, q74, Int, uhk> { _, composer, changed ->
            if (composer.q((changed and 0x11) != 16, changed and 1)) {
                if (u74.k()) {
                    u74.n(
                        -1059858830, changed, -1,
                        "com.example.explorer.feature.settings.ComposableSingletons\$SettingsScreenKt.lambda\$-1059858830.<anonymous> (SettingsScreen.kt:1300)"
                    )
                }
                fkj.h(
                    ssi.a(ief.wj, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                    null, null, composer, 0, 0, 262142
                )
                if (u74.k()) {
                    u74.m()
                }
            } else {
                composer.N()
            }
            uhk.a
        }) as hz7<k6g, q74, Int, uhk>

    val itemNote =
        h13.c(-1074619472, false, hz7<k6g, q74, Int, uhk> { _, composer, changed ->
            if (composer.q((changed and 0x11) != 16, changed and 1)) {
                if (u74.k()) {
                    u74.n(
                        -1074619472, changed, -1,
                        "com.example.explorer.feature.settings.ComposableSingletons\$SettingsScreenKt.lambda\$-1074619472.<anonymous> (SettingsScreen.kt:1304)"
                    )
                }
                fkj.h(
                    ssi.a(ief.xj, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                    null, null, composer, 0, 0, 262142
                )
                if (u74.k()) {
                    u74.m()
                }
            } else {
                composer.N()
            }
            uhk.a
        }) as hz7<k6g, q74, Int, uhk>

    val iconButton =
        h13.c(-91911764, false, fz7<q74, Int, uhk> { composer, changed ->
            if (composer.q((changed and 3) != 2, changed and 1)) {
                if (u74.k()) {
                    u74.n(
                        -91911764, changed, -1,
                        "com.example.explorer.feature.settings.ComposableSingletons\$SettingsScreenKt.lambda\$-91911764.<anonymous> (SettingsScreen.kt:1281)"
                    )
                }
                // Mask 4 (bit 2) defaults only the null modifier slot. The color read through
                // wpb.a.a(...).Z() in slot 3 is used.
                fa9.d(fdb.a(za9.a), null, null, wpb.a.a(composer, wpb.b).Z(), composer, 48, 4)
                if (u74.k()) {
                    u74.m()
                }
            } else {
                composer.N()
            }
            uhk.a
        }) as fz7<q74, Int, uhk>

    val defaultLabel =
        h13.c(-99292085, false, fz7<q74, Int, uhk> { composer, changed ->
            if (composer.q((changed and 3) != 2, changed and 1)) {
                if (u74.k()) {
                    u74.n(
                        -99292085, changed, -1,
                        "com.example.explorer.feature.settings.ComposableSingletons\$SettingsScreenKt.lambda\$-99292085.<anonymous> (SettingsScreen.kt:1288)"
                    )
                }
                // Same 131070 mask as settingsTitle, with bit 17 clear for the style from t().
                fkj.h(
                    ssi.a(ief.Aj, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                    null, wpb.a.e(composer, wpb.b).t(), composer, 0, 0, 131070
                )
                if (u74.k()) {
                    u74.m()
                }
            } else {
                composer.N()
            }
            uhk.a
        }) as fz7<q74, Int, uhk>

    val warningText =
        h13.c(2026871127, false, hz7<k6g, q74, Int, uhk> { _, composer, changed ->
            if (composer.q((changed and 0x11) != 16, changed and 1)) {
                if (u74.k()) {
                    u74.n(
                        2026871127, changed, -1,
                        "com.example.explorer.feature.settings.ComposableSingletons\$SettingsScreenKt.lambda\$2026871127.<anonymous> (SettingsScreen.kt:1361)"
                    )
                }
                fkj.h(
                    ssi.a(ief.Tm, composer, 0), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                    null, null, composer, 0, 0, 262142
                )
                if (u74.k()) {
                    u74.m()
                }
            } else {
                composer.N()
            }
            uhk.a
        }) as hz7<k6g, q74, Int, uhk>

    val actionIcon =
        h13.c(2117504267, false, fz7<q74, Int, uhk> { composer, changed ->
            if (composer.q((changed and 3) != 2, changed and 1)) {
                if (u74.k()) {
                    u74.n(
                        2117504267, changed, -1,
                        "com.example.explorer.feature.settings.ComposableSingletons\$SettingsScreenKt.lambda\$2117504267.<anonymous> (SettingsScreen.kt:1775)"
                    )
                }
                // The description is read through ssi.a, and this call passes flag 0 where the
                // calls with a fixed second argument pass 48.
                fa9.d(vea.a(za9.a), ssi.a(ief.j, composer, 0), null, 0L, composer, 0, 12)
                if (u74.k()) {
                    u74.m()
                }
            } else {
                composer.N()
            }
            uhk.a
        }) as fz7<q74, Int, uhk>

    val trailingIcon =
        h13.c(960653748, false, fz7<q74, Int, uhk> { composer, changed ->
            if (composer.q((changed and 3) != 2, changed and 1)) {
                if (u74.k()) {
                    u74.n(
                        960653748, changed, -1,
                        "com.example.explorer.feature.settings.ComposableSingletons\$SettingsScreenKt.lambda\$960653748.<anonymous> (SettingsScreen.kt:1781)"
                    )
                }
                fa9.d(sea.a(za9.a), ssi.a(ief.i, composer, 0), null, 0L, composer, 0, 12)
                if (u74.k()) {
                    u74.m()
                }
            } else {
                composer.N()
            }
            uhk.a
        }) as fz7<q74, Int, uhk>

    /**
     * leadingIcon and primaryIcon draw the same icon and description as actionIcon. secondaryIcon
     * and trailingIconAlt match trailingIcon. Each still keeps its own h13.c key.
     */
    val leadingIcon =
        h13.c(-861226933, false, fz7<q74, Int, uhk> { composer, changed ->
            if (composer.q((changed and 3) != 2, changed and 1)) {
                if (u74.k()) {
                    u74.n(
                        -861226933, changed, -1,
                        "com.example.explorer.feature.settings.ComposableSingletons\$SettingsScreenKt.lambda\$-861226933.<anonymous> (SettingsScreen.kt:1898)"
                    )
                }
                fa9.d(vea.a(za9.a), ssi.a(ief.j, composer, 0), null, 0L, composer, 0, 12)
                if (u74.k()) {
                    u74.m()
                }
            } else {
                composer.N()
            }
            uhk.a
        }) as fz7<q74, Int, uhk>

    val secondaryIcon =
        h13.c(347189492, false, fz7<q74, Int, uhk> { composer, changed ->
            if (composer.q((changed and 3) != 2, changed and 1)) {
                if (u74.k()) {
                    u74.n(
                        347189492, changed, -1,
                        "com.example.explorer.feature.settings.ComposableSingletons\$SettingsScreenKt.lambda\$347189492.<anonymous> (SettingsScreen.kt:1907)"
                    )
                }
                fa9.d(sea.a(za9.a), ssi.a(ief.i, composer, 0), null, 0L, composer, 0, 12)
                if (u74.k()) {
                    u74.m()
                }
            } else {
                composer.N()
            }
            uhk.a
        }) as fz7<q74, Int, uhk>

    val primaryIcon =
        h13.c(-605986599, false, fz7<q74, Int, uhk> { composer, changed ->
            if (composer.q((changed and 3) != 2, changed and 1)) {
                if (u74.k()) {
                    u74.n(
                        -605986599, changed, -1,
                        "com.example.explorer.feature.settings.ComposableSingletons\$SettingsScreenKt.lambda\$-605986599.<anonymous> (SettingsScreen.kt:2033)"
                    )
                }
                fa9.d(vea.a(za9.a), ssi.a(ief.j, composer, 0), null, 0L, composer, 0, 12)
                if (u74.k()) {
                    u74.m()
                }
            } else {
                composer.N()
            }
            uhk.a
        }) as fz7<q74, Int, uhk>

    val trailingIconAlt =
        h13.c(933231106, false, fz7<q74, Int, uhk> { composer, changed ->
            if (composer.q((changed and 3) != 2, changed and 1)) {
                if (u74.k()) {
                    u74.n(
                        933231106, changed, -1,
                        "com.example.explorer.feature.settings.ComposableSingletons\$SettingsScreenKt.lambda\$933231106.<anonymous> (SettingsScreen.kt:2039)"
                    )
                }
                fa9.d(sea.a(za9.a), ssi.a(ief.i, composer, 0), null, 0L, composer, 0, 12)
                if (u74.k()) {
                    u74.m()
                }
            } else {
                composer.N()
            }
            uhk.a
        }) as fz7<q74, Int, uhk>
}
