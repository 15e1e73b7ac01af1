package unnamed

/**
 * Composable lambdas of the memory cleaner screen, each wrapped once by [h13.c].
 */
object MemoryCleanerSingletons {
    /**
     * Each lambda is wrapped once by h13.c with the same key that its trace call passes to u74.n.
     * Keep the two keys in step when editing.
     */
    val titleText: (q74, Int) -> Unit =
        h13.c(
            -1602843654,
            false,
            { composer: q74, changed: Int ->
                if (composer.q((changed and 3) != 2, changed and 1)) {
                    // The u74.n and u74.m trace calls run only while u74.k() is true, and always
                    // as a pair around the body.
                    if (u74.k()) {
                        u74.n(
                            -1602843654, changed, -1,
                            "com.elmedor.fylofilemanager.feature.tools.ComposableSingletons\$MemoryCleanerScreenKt.lambda\$-1602843654.<anonymous> (MemoryCleanerScreen.kt:400)"
                        )
                    }
                    // The title uses the string resource and the B() style taken from wpb.a.e.
                    fkj.h(
                        ssi.a(ResourceIds.memoryCleanerTitle, composer, 0), null, 0L, null, 0L, null, null, null, 0L,
                        null, null, 0L, 0, false, 0, 0, null, wpb.a.e(composer, wpb.b).B(), composer, 0, 0, 131070
                    )
                    if (u74.k()) {
                        u74.m()
                    }
                } else {
                    // When composer.q refuses, the body is skipped through N() and nothing is
                    // drawn again.
                    composer.N()
                }
                Unit
            }
        ) as (q74, Int) -> Unit
    val actionIcon: (q74, Int) -> Unit =
        h13.c(
            1618121031,
            false,
            { composer: q74, changed: Int ->
                if (composer.q((changed and 3) != 2, changed and 1)) {
                    if (u74.k()) {
                        u74.n(
                            1618121031, changed, -1,
                            "com.elmedor.fylofilemanager.feature.tools.ComposableSingletons\$MemoryCleanerScreenKt.lambda\$1618121031.<anonymous> (MemoryCleanerScreen.kt:412)"
                        )
                    }
                    // The icon gets a content description from resources, so it is announced to
                    // accessibility services.
                    fa9.d(xuf.a(za9.a), ssi.a(ResourceIds.actionIconDescription, composer, 0), null, 0L, composer, 0, 12)
                    if (u74.k()) {
                        u74.m()
                    }
                } else {
                    composer.N()
                }
                Unit
            }
        ) as (q74, Int) -> Unit
    val decorativeIcon: (q74, Int) -> Unit =
        h13.c(
            -1560168601,
            false,
            { composer: q74, changed: Int ->
                if (composer.q((changed and 3) != 2, changed and 1)) {
                    if (u74.k()) {
                        u74.n(
                            -1560168601, changed, -1,
                            "com.elmedor.fylofilemanager.feature.tools.ComposableSingletons\$MemoryCleanerScreenKt.lambda\$-1560168601.<anonymous> (MemoryCleanerScreen.kt:857)"
                        )
                    }
                    // The null content description leaves this icon without a spoken label.
                    fa9.d(wc5.a(za9.a), null, null, 0L, composer, 48, 12)
                    if (u74.k()) {
                        u74.m()
                    }
                } else {
                    composer.N()
                }
                Unit
            }
        ) as (q74, Int) -> Unit
    val paddedLabel: (q74, Int) -> Unit =
        h13.c(
            1681194800,
            false,
            { composer: q74, changed: Int ->
                if (composer.q((changed and 3) != 2, changed and 1)) {
                    if (u74.k()) {
                        u74.n(
                            1681194800, changed, -1,
                            "com.elmedor.fylofilemanager.feature.tools.ComposableSingletons\$MemoryCleanerScreenKt.lambda\$1681194800.<anonymous> (MemoryCleanerScreen.kt:833)"
                        )
                    }
                    // Both the text and the typography are read on every run, so changes to the
                    // resource or the theme are picked up.
                    val text = ssi.a(ResourceIds.paddedLabelText, composer, 0)
                    val typography = wpb.a.e(composer, wpb.b).w()
                    // The modifier from whd.n with 10 and 4 is the only thing that separates this
                    // label from plain text.
                    fkj.h(
                        text, whd.n(f7c.a, kv5.l(10.0F), kv5.l(4.0F)), 0L, null, 0L, null, null, null, 0L, null, null,
                        0L, 0, false, 0, 0, null, typography, composer, 48, 0, 131068
                    )
                    if (u74.k()) {
                        u74.m()
                    }
                } else {
                    composer.N()
                }
                Unit
            }
        ) as (q74, Int) -> Unit
    val navigationIcon: (q74, Int) -> Unit =
        h13.c(
            -1832768358,
            false,
            { composer: q74, changed: Int ->
                if (composer.q((changed and 3) != 2, changed and 1)) {
                    if (u74.k()) {
                        u74.n(
                            -1832768358, changed, -1,
                            "com.elmedor.fylofilemanager.feature.tools.ComposableSingletons\$MemoryCleanerScreenKt.lambda\$-1832768358.<anonymous> (MemoryCleanerScreen.kt:403)"
                        )
                    }
                    // This call builds its icon from xa9.a, while the other icons use za9.a.
                    fa9.d(do0.a(xa9.a), ssi.a(ResourceIds.navigationIconDescription, composer, 0), null, 0L, composer, 0, 12)
                    if (u74.k()) {
                        u74.m()
                    }
                } else {
                    composer.N()
                }
                Unit
            }
        ) as (q74, Int) -> Unit
    val paddedIcon: (q74, Int) -> Unit =
        h13.c(
            -1498411813,
            false,
            { composer: q74, changed: Int ->
                if (composer.q((changed and 3) != 2, changed and 1)) {
                    if (u74.k()) {
                        u74.n(
                            -1498411813, changed, -1,
                            "com.elmedor.fylofilemanager.feature.tools.ComposableSingletons\$MemoryCleanerScreenKt.lambda\$-1498411813.<anonymous> (MemoryCleanerScreen.kt:810)"
                        )
                    }
                    // This is the only icon here with a modifier, sized through whd.m with 3.5.
                    fa9.d(z8d.a(za9.a), null, whd.m(f7c.a, kv5.l(3.5F)), 0L, composer, 432, 8)
                    if (u74.k()) {
                        u74.m()
                    }
                } else {
                    composer.N()
                }
                Unit
            }
        ) as (q74, Int) -> Unit
    /**
     * The three-argument form checks changed against 0x11 instead of 3. The k6g receiver is
     * ignored.
     */
    val primaryActionText: (k6g, q74, Int) -> Unit =
        h13.c(
            -1661150879,
            false,
            { _: k6g, composer: q74, changed: Int ->
                if (composer.q((changed and 0x11) != 16, changed and 1)) {
                    if (u74.k()) {
                        u74.n(
                            -1661150879, changed, -1,
                            "com.elmedor.fylofilemanager.feature.tools.ComposableSingletons\$MemoryCleanerScreenKt.lambda\$-1661150879.<anonymous> (MemoryCleanerScreen.kt:880)"
                        )
                    }
                    // Unlike the title, no typography is passed, and a different final mask goes
                    // with that.
                    fkj.h(
                        ssi.a(ResourceIds.primaryActionLabel, composer, 0), null, 0L, null, 0L, null, null, null, 0L,
                        null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142
                    )
                    if (u74.k()) {
                        u74.m()
                    }
                } else {
                    composer.N()
                }
                Unit
            }
        ) as (k6g, q74, Int) -> Unit
    val secondaryActionText: (k6g, q74, Int) -> Unit =
        h13.c(
            -993768989,
            false,
            { _: k6g, composer: q74, changed: Int ->
                if (composer.q((changed and 0x11) != 16, changed and 1)) {
                    if (u74.k()) {
                        u74.n(
                            -993768989, changed, -1,
                            "com.elmedor.fylofilemanager.feature.tools.ComposableSingletons\$MemoryCleanerScreenKt.lambda\$-993768989.<anonymous> (MemoryCleanerScreen.kt:883)"
                        )
                    }
                    // This mirrors primaryActionText and differs only in its label resource.
                    fkj.h(
                        ssi.a(ResourceIds.secondaryActionLabel, composer, 0), null, 0L, null, 0L, null, null, null, 0L,
                        null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142
                    )
                    if (u74.k()) {
                        u74.m()
                    }
                } else {
                    composer.N()
                }
                Unit
            }
        ) as (k6g, q74, Int) -> Unit
}
