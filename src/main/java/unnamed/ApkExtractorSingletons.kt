/*
 * Holds sixteen composable lambdas for the APK extractor screen. Each one is built once, when the
 * object initialises, by passing a fixed integer key and a private draw function to h13.c. Every
 * draw function has the same outline: its content runs only when composer.q returns true for the
 * changed bits, and otherwise it calls composer.N. Around the content, u74.n and u74.m run only
 * while u74.k() is true. Four draw functions also emit layout nodes through a fixed sequence of
 * composer and akk calls, and each of those sequences is closed by composer.x in matching order.
 */
package unnamed

/** Cached composable lambdas used by the APK extractor screen. */
object ApkExtractorSingletons {
    /**
     * The key passed to h13.c is repeated in the u74.n call of the matching draw function, and
     * every pair in this object matches, so change both together. The cast gives the field the
     * same parameter list as the function it references: the composer, then the changed bits.
     */
    val titleText: (q74, Int) -> Unit =
        h13.c(-1813761481, false, ::drawTitleText) as (q74, Int) -> Unit
    val backIcon: (q74, Int) -> Unit =
        h13.c(-1490828585, false, ::drawBackIcon) as (q74, Int) -> Unit
    val refreshIcon: (q74, Int) -> Unit =
        h13.c(304874244, false, ::drawRefreshIcon) as (q74, Int) -> Unit
    /**
     * Three-argument lambdas take a leading scope value (wsa, hx2 or k6g) before the composer, and
     * their draw functions use the 0x11 mask instead of 3.
     */
    val searchAction: (wsa, q74, Int) -> Unit =
        h13.c(1486327394, false, ::drawSearchAction) as (wsa, q74, Int) -> Unit
    val clearAction: (wsa, q74, Int) -> Unit =
        h13.c(-1727558439, false, ::drawClearAction) as (wsa, q74, Int) -> Unit
    val searchPlaceholder: (q74, Int) -> Unit =
        h13.c(156237910, false, ::drawSearchPlaceholder) as (q74, Int) -> Unit
    val searchIcon: (q74, Int) -> Unit =
        h13.c(-548622411, false, ::drawSearchIcon) as (q74, Int) -> Unit
    val spacerContent: (hx2, q74, Int) -> Unit =
        h13.c(-2036820991, false, ::drawSpacerContent) as (hx2, q74, Int) -> Unit
    val loadingText: (wsa, q74, Int) -> Unit =
        h13.c(15624701, false, ::drawLoadingText) as (wsa, q74, Int) -> Unit
    val contentSection: (q74, Int) -> Unit =
        h13.c(-726390823, false, ::drawContentSection) as (q74, Int) -> Unit
    val inventoryContent: (q74, Int) -> Unit =
        h13.c(1467514818, false, ::drawInventoryContent) as (q74, Int) -> Unit
    val infoTitle: (k6g, q74, Int) -> Unit =
        h13.c(739233937, false, ::drawInfoTitle) as (k6g, q74, Int) -> Unit
    val certificatesHeader: (wsa, q74, Int) -> Unit =
        h13.c(461731368, false, ::drawCertificatesHeader) as (wsa, q74, Int) -> Unit
    val certificatesLoading: (wsa, q74, Int) -> Unit =
        h13.c(-1767162647, false, ::drawCertificatesLoading) as (wsa, q74, Int) -> Unit
    val unavailableNotice: (wsa, q74, Int) -> Unit =
        h13.c(1814085202, false, ::drawUnavailableNotice) as (wsa, q74, Int) -> Unit
    val cancelButton: (k6g, q74, Int) -> Unit =
        h13.c(433340353, false, ::drawCancelButton) as (k6g, q74, Int) -> Unit

    private fun drawTitleText(composer: q74, changed: Int) {
        // With two parameters, the low two bits of changed set the first argument. For changed =
        // 2, 2 and 3 = 2, so the argument is false; for changed = 0 or 3 it is true. The second
        // argument is the lowest bit alone.
        if (composer.q((changed and 3) != 2, changed and 1)) {
            // u74.n before the content and u74.m after it each run only when u74.k() returns true,
            // so keep them as a pair if content is added between them.
            if (u74.k()) {
                u74.n(-1813761481, changed, -1,
                    "com.example.fylofilemanager.feature.tools.ComposableSingletons\$ApkExtractorScreenKt.lambda\$-1813761481.<anonymous> (ApkExtractorScreen.kt:257)")
            }
            // The title's style comes from wpb.a.e(composer, wpb.b).B(); the search placeholder
            // and the two icon-plus-label lambdas pass null in that slot instead.
            fkj.h("APK Extractor", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                wpb.a.e(composer, wpb.b).B(), composer, 6, 0, 131070)
            if (u74.k()) {
                u74.m()
            }
        } else {
            // Reached when composer.q returns false; neither content nor trace calls run on this
            // path.
            composer.N()
        }
    }

    private fun drawBackIcon(composer: q74, changed: Int) {
        if (composer.q((changed and 3) != 2, changed and 1)) {
            if (u74.k()) {
                u74.n(-1490828585, changed, -1,
                    "com.example.fylofilemanager.feature.tools.ComposableSingletons\$ApkExtractorScreenKt.lambda\$-1490828585.<anonymous> (ApkExtractorScreen.kt:260)")
            }
            // All icons here go through fa9.d. The second argument is text: "Back" here, a refresh
            // label for the refresh icon, and null for the search and decorative icons.
            fa9.d(do0.a(xa9.a), "Back", null, 0L, composer, 48, 12)
            if (u74.k()) {
                u74.m()
            }
        } else {
            composer.N()
        }
    }

    private fun drawRefreshIcon(composer: q74, changed: Int) {
        if (composer.q((changed and 3) != 2, changed and 1)) {
            if (u74.k()) {
                u74.n(304874244, changed, -1,
                    "com.example.fylofilemanager.feature.tools.ComposableSingletons\$ApkExtractorScreenKt.lambda\$304874244.<anonymous> (ApkExtractorScreen.kt:269)")
            }
            fa9.d(xuf.a(za9.a), "Refresh installed apps", null, 0L, composer, 48, 12)
            if (u74.k()) {
                u74.m()
            }
        } else {
            composer.N()
        }
    }

    private fun drawSearchAction(scope: wsa, composer: q74, changed: Int) {
        // For scoped lambdas the mask is 0x11 and the compared value is 16. For changed = 16, 16
        // and 17 = 16, so the first argument is false; for changed = 17 or 0 the result is 17 or
        // 0, so it is true.
        if (composer.q((changed and 0x11) != 16, changed and 1)) {
            if (u74.k()) {
                u74.n(1486327394, changed, -1,
                    "com.example.fylofilemanager.feature.tools.ComposableSingletons\$ApkExtractorScreenKt.lambda\$1486327394.<anonymous> (ApkExtractorScreen.kt:287)")
            }
            // All content comes from ApkExtractorComponents.SearchActionContent with 0 as its
            // changed argument; drawClearAction does the same with ClearActionContent.
            ApkExtractorComponents.SearchActionContent(composer, 0)
            if (u74.k()) {
                u74.m()
            }
        } else {
            composer.N()
        }
    }

    private fun drawClearAction(scope: wsa, composer: q74, changed: Int) {
        if (composer.q((changed and 0x11) != 16, changed and 1)) {
            if (u74.k()) {
                u74.n(-1727558439, changed, -1,
                    "com.example.fylofilemanager.feature.tools.ComposableSingletons\$ApkExtractorScreenKt.lambda\$-1727558439.<anonymous> (ApkExtractorScreen.kt:289)")
            }
            ApkExtractorComponents.ClearActionContent(composer, 0)
            if (u74.k()) {
                u74.m()
            }
        } else {
            composer.N()
        }
    }

    private fun drawSearchPlaceholder(composer: q74, changed: Int) {
        if (composer.q((changed and 3) != 2, changed and 1)) {
            if (u74.k()) {
                u74.n(156237910, changed, -1,
                    "com.example.fylofilemanager.feature.tools.ComposableSingletons\$ApkExtractorScreenKt.lambda\$156237910.<anonymous> (ApkExtractorScreen.kt:304)")
            }
            // Same fkj.h shape as the title, but with null in the style slot and 262142 as the
            // last argument where the title passes 131070.
            fkj.h("Search apps or package IDs", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0,
                0, null, null, composer, 6, 0, 262142)
            if (u74.k()) {
                u74.m()
            }
        } else {
            composer.N()
        }
    }

    private fun drawSearchIcon(composer: q74, changed: Int) {
        if (composer.q((changed and 3) != 2, changed and 1)) {
            if (u74.k()) {
                u74.n(-548622411, changed, -1,
                    "com.example.fylofilemanager.feature.tools.ComposableSingletons\$ApkExtractorScreenKt.lambda\$-548622411.<anonymous> (ApkExtractorScreen.kt:305)")
            }
            // Passes null for the text argument, unlike the back and refresh icons.
            fa9.d(xsg.a(za9.a), null, null, 0L, composer, 48, 12)
            if (u74.k()) {
                u74.m()
            }
        } else {
            composer.N()
        }
    }

    private fun drawSpacerContent(scope: hx2, composer: q74, changed: Int) {
        if (composer.q((changed and 0x11) != 16, changed and 1)) {
            if (u74.k()) {
                u74.n(-2036820991, changed, -1,
                    "com.example.fylofilemanager.feature.tools.ComposableSingletons\$ApkExtractorScreenKt.lambda\$-2036820991.<anonymous> (ApkExtractorScreen.kt:308)")
            }
            // No call sits between the trace start and end, so this lambda emits nothing of its
            // own on either branch.
            if (u74.k()) {
                u74.m()
            }
        } else {
            composer.N()
        }
    }

    private fun drawLoadingText(scope: wsa, composer: q74, changed: Int) {
        if (composer.q((changed and 0x11) != 16, changed and 1)) {
            if (u74.k()) {
                u74.n(15624701, changed, -1,
                    "com.example.fylofilemanager.feature.tools.ComposableSingletons\$ApkExtractorScreenKt.lambda\$15624701.<anonymous> (ApkExtractorScreen.kt:323)")
            }
            // Children are spaced by Dimensions.compactSpacing, and the measure policy pairs that
            // spacing with the alignment from gk.a_4.k().
            val arrangement = cn0.a.p(Dimensions.compactSpacing)
            val modifier = f7c.a_4
            val measurePolicy = dx2.a(arrangement, gk.a_4.k(), composer, 6)
            // Emit the column node and apply its measure policy, locals, key hash and modifier.
            val keyHash = h64.b(composer, 0).hashCode()
            val localMap = composer.s()
            val materialized = p74.e(composer, modifier)
            val nodeCompanion = j74.g_2
            val factory = nodeCompanion.b()
            // When composer.l() returns null, h64.d() is called before the node sequence begins.
            if (composer.l() == null) {
                h64.d()
            }
            // composer.K() here and composer.x() after the text bracket the column's children, so
            // anything added to the column must go between them.
            composer.K()
            // composer.g() picks the branch: when it is true, composer.H receives the factory;
            // otherwise composer.t() runs and the factory goes unused.
            if (composer.g()) {
                composer.H(factory)
            } else {
                composer.t()
            }
            // The five akk calls store, in this order, the measure policy, the local map, the key
            // hash, the nodeCompanion.a() entry and the materialized modifier, each against its
            // own nodeCompanion selector. Every node-emitting method in this object repeats that
            // order.
            val updater = akk.b(composer)
            akk.e(updater, measurePolicy, nodeCompanion.d())
            akk.e(updater, localMap, nodeCompanion.f())
            akk.c(updater, keyHash, nodeCompanion.c())
            akk.d(updater, nodeCompanion.a())
            akk.e(updater, materialized, nodeCompanion.e())
            val columnScope = jx2.a
            // First child of the column: sel.o with a modifier from u1i.h(modifier, 0.0f, 1,
            // null), placed above the loading text.
            sel.o(u1i.h(modifier, 0.0f, 1, null), 0L, 0L, null, null, 0.0f, 0.0f, 0.0f, 0.0f, composer, 6, 510)
            val theme = wpb.a
            val themeKey = wpb.b
            val style = theme.e(composer, themeKey).w()
            // The third argument comes from theme.a(composer, themeKey).S() and the style from
            // .w(); the certificates loading text takes its third argument from the same .S().
            fkj.h("Reading Android's visible installed-package inventory locally\u2026", null,
                theme.a(composer, themeKey).S(), null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                style, composer, 6, 0, 131066)
            // Pairs with the composer.K() above.
            composer.x()
            if (u74.k()) {
                u74.m()
            }
        } else {
            composer.N()
        }
    }

    private fun drawContentSection(composer: q74, changed: Int) {
        if (composer.q((changed and 3) != 2, changed and 1)) {
            if (u74.k()) {
                u74.n(-726390823, changed, -1,
                    "com.example.fylofilemanager.feature.tools.ComposableSingletons\$ApkExtractorScreenKt.lambda\$-726390823.<anonymous> (ApkExtractorScreen.kt:415)")
            }
            // The box modifier is sized through u1i.r with kv5.l(64.0f), and its policy uses
            // gk.a_4.e() together with false.
            val boxModifier = u1i.r(f7c.a_4, kv5.l(64.0f))
            val measurePolicy = ek1.h(gk.a_4.e(), false)
            // Emit the box node and apply its measure policy, locals, key hash and modifier.
            val keyHash = h64.b(composer, 0).hashCode()
            val localMap = composer.s()
            val materialized = p74.e(composer, boxModifier)
            val nodeCompanion = j74.g_2
            val factory = nodeCompanion.b()
            if (composer.l() == null) {
                h64.d()
            }
            composer.K()
            if (composer.g()) {
                composer.H(factory)
            } else {
                composer.t()
            }
            val updater = akk.b(composer)
            akk.e(updater, measurePolicy, nodeCompanion.d())
            akk.e(updater, localMap, nodeCompanion.f())
            akk.c(updater, keyHash, nodeCompanion.c())
            akk.d(updater, nodeCompanion.a())
            akk.e(updater, materialized, nodeCompanion.e())
            val boxScope = lk1.a
            // The box's only child is an icon from si0.a(za9.a). Its fourth argument is
            // wpb.a.a(composer, wpb.b).J() where other icons pass 0L, and its last argument is 4
            // rather than 12.
            fa9.d(si0.a(za9.a), null, null, wpb.a.a(composer, wpb.b).J(), composer, 48, 4)
            composer.x()
            if (u74.k()) {
                u74.m()
            }
        } else {
            composer.N()
        }
    }

    private fun drawInventoryContent(composer: q74, changed: Int) {
        if (composer.q((changed and 3) != 2, changed and 1)) {
            if (u74.k()) {
                u74.n(1467514818, changed, -1,
                    "com.example.fylofilemanager.feature.tools.ComposableSingletons\$ApkExtractorScreenKt.lambda\$1467514818.<anonymous> (ApkExtractorScreen.kt:438)")
            }
            val modifier = f7c.a_4
            val dimensions = Dimensions
            // The row is padded by Dimensions.contentPadding through whd.m and spaces its children
            // by Dimensions.itemSpacing.
            val rowModifier = whd.m(modifier, dimensions.contentPadding)
            val arrangement = cn0.a
            val rowArrangement = arrangement.p(dimensions.itemSpacing)
            val alignment = gk.a_4
            // The row policy uses 54 as its flags argument, where the column policies in this
            // object pass 6 or 0.
            val rowPolicy = g6g.b(rowArrangement, alignment.l(), composer, 54)
            // Emit the row node and apply its measure policy, locals, key hash and modifier.
            val rowKeyHash = h64.b(composer, 0).hashCode()
            val rowLocalMap = composer.s()
            val rowMaterialized = p74.e(composer, rowModifier)
            val nodeCompanion = j74.g_2
            val rowFactory = nodeCompanion.b()
            if (composer.l() == null) {
                h64.d()
            }
            composer.K()
            if (composer.g()) {
                composer.H(rowFactory)
            } else {
                composer.t()
            }
            val rowUpdater = akk.b(composer)
            akk.e(rowUpdater, rowPolicy, nodeCompanion.d())
            akk.e(rowUpdater, rowLocalMap, nodeCompanion.f())
            akk.c(rowUpdater, rowKeyHash, nodeCompanion.c())
            akk.d(rowUpdater, nodeCompanion.a())
            akk.e(rowUpdater, rowMaterialized, nodeCompanion.e())
            val rowScope = m6g.a
            // First row child: a fixed icon from bth.a(za9.a), placed before the text column.
            fa9.d(bth.a(za9.a), null, null, 0L, composer, 48, 12)
            // The column modifier is derived from rowScope with 1.0f and false, so it must be
            // built inside the open row.
            val columnModifier = k6g.b(rowScope, modifier, 1.0f, false, 2, null)
            val columnPolicy = dx2.a(arrangement.p(dimensions.compactSpacing), alignment.k(), composer, 6)
            // Emit the column node inside the row.
            val columnKeyHash = h64.b(composer, 0).hashCode()
            val columnLocalMap = composer.s()
            val columnMaterialized = p74.e(composer, columnModifier)
            val columnFactory = nodeCompanion.b()
            if (composer.l() == null) {
                h64.d()
            }
            // This is a second composer.K() with no composer.x() yet, so the column nests inside
            // the row that is still open.
            composer.K()
            if (composer.g()) {
                composer.H(columnFactory)
            } else {
                composer.t()
            }
            val columnUpdater = akk.b(composer)
            akk.e(columnUpdater, columnPolicy, nodeCompanion.d())
            akk.e(columnUpdater, columnLocalMap, nodeCompanion.f())
            akk.c(columnUpdater, columnKeyHash, nodeCompanion.c())
            akk.d(columnUpdater, nodeCompanion.a())
            akk.e(columnUpdater, columnMaterialized, nodeCompanion.e())
            val columnScope = jx2.a
            val theme = wpb.a
            val themeKey = wpb.b
            // Heading and body share the theme: the heading uses style .D() and the body uses
            // .g().
            fkj.h("Explicit local package visibility", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0,
                false, 0, 0, null, theme.e(composer, themeKey).D(), composer, 6, 0, 131070)
            fkj.h("The inventory is read only while this tool is open. Fylo does not launch, modify, install, upload, analyze usage, or send the list to analytics. Some OEM-protected APK paths may remain unreadable.",
                null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                theme.e(composer, themeKey).g(), composer, 6, 0, 131070)
            // The first composer.x() pairs with the column's composer.K() and the second with the
            // row's; dropping either one leaves the nesting unbalanced.
            composer.x()
            composer.x()
            if (u74.k()) {
                u74.m()
            }
        } else {
            composer.N()
        }
    }

    private fun drawInfoTitle(scope: k6g, composer: q74, changed: Int) {
        if (composer.q((changed and 0x11) != 16, changed and 1)) {
            if (u74.k()) {
                u74.n(739233937, changed, -1,
                    "com.example.fylofilemanager.feature.tools.ComposableSingletons\$ApkExtractorScreenKt.lambda\$739233937.<anonymous> (ApkExtractorScreen.kt:530)")
            }
            // The icon is sized to kv5.l(18.0f), then yci.a takes a modifier sized by oz1.a.t(),
            // then the label follows. drawCancelButton repeats these three calls, so keep the two
            // in step.
            val icon = pu9.a(za9.a)
            val modifier = f7c.a_4
            fa9.d(icon, null, u1i.r(modifier, kv5.l(18.0f)), 0L, composer, 432, 8)
            yci.a(u1i.r(modifier, oz1.a.t()), composer, 0)
            fkj.h("Info", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                composer, 6, 0, 262142)
            if (u74.k()) {
                u74.m()
            }
        } else {
            composer.N()
        }
    }

    private fun drawCertificatesHeader(scope: wsa, composer: q74, changed: Int) {
        if (composer.q((changed and 0x11) != 16, changed and 1)) {
            if (u74.k()) {
                u74.n(461731368, changed, -1,
                    "com.example.fylofilemanager.feature.tools.ComposableSingletons\$ApkExtractorScreenKt.lambda\$461731368.<anonymous> (ApkExtractorScreen.kt:622)")
            }
            val modifier = f7c.a_4
            val dimensions = Dimensions
            // Padding goes through whd.q with itemSpacing in the second value slot, compactSpacing
            // in the fourth, zeros in the others, and 5 after them.
            val paddedModifier = whd.q(modifier, 0.0f, dimensions.itemSpacing, 0.0f, dimensions.compactSpacing, 5, null)
            // Unlike the other column policies here, this one uses cn0.a.i() rather than a spaced
            // arrangement from cn0.a.p.
            val measurePolicy = dx2.a(cn0.a.i(), gk.a_4.k(), composer, 0)
            // Emit the column node and apply its measure policy, locals, key hash and modifier.
            val keyHash = h64.b(composer, 0).hashCode()
            val localMap = composer.s()
            val materialized = p74.e(composer, paddedModifier)
            val nodeCompanion = j74.g_2
            val factory = nodeCompanion.b()
            if (composer.l() == null) {
                h64.d()
            }
            composer.K()
            if (composer.g()) {
                composer.H(factory)
            } else {
                composer.t()
            }
            val updater = akk.b(composer)
            akk.e(updater, measurePolicy, nodeCompanion.d())
            akk.e(updater, localMap, nodeCompanion.f())
            akk.c(updater, keyHash, nodeCompanion.c())
            akk.d(updater, nodeCompanion.a())
            akk.e(updater, materialized, nodeCompanion.e())
            val columnScope = jx2.a
            // The only child is a SectionComponents.SectionLabel with a title, a description, and
            // 54 as its changed argument.
            SectionComponents.SectionLabel("Signature",
                "SHA-256 certificate fingerprints. Identity of the signing key, not a trust verdict.", composer, 54)
            composer.x()
            if (u74.k()) {
                u74.m()
            }
        } else {
            composer.N()
        }
    }

    private fun drawCertificatesLoading(scope: wsa, composer: q74, changed: Int) {
        if (composer.q((changed and 0x11) != 16, changed and 1)) {
            if (u74.k()) {
                u74.n(-1767162647, changed, -1,
                    "com.example.fylofilemanager.feature.tools.ComposableSingletons\$ApkExtractorScreenKt.lambda\$-1767162647.<anonymous> (ApkExtractorScreen.kt:632)")
            }
            val theme = wpb.a
            val themeKey = wpb.b
            val style = theme.e(composer, themeKey).g()
            // No layout node is emitted: the text is the whole lambda, with its third argument
            // from .S() and its style from .g().
            fkj.h("Reading certificates\u2026", null, theme.a(composer, themeKey).S(), null, 0L, null, null, null, 0L,
                null, null, 0L, 0, false, 0, 0, null, style, composer, 6, 0, 131066)
            if (u74.k()) {
                u74.m()
            }
        } else {
            composer.N()
        }
    }

    private fun drawUnavailableNotice(scope: wsa, composer: q74, changed: Int) {
        if (composer.q((changed and 0x11) != 16, changed and 1)) {
            if (u74.k()) {
                u74.n(1814085202, changed, -1,
                    "com.example.fylofilemanager.feature.tools.ComposableSingletons\$ApkExtractorScreenKt.lambda\$1814085202.<anonymous> (ApkExtractorScreen.kt:640)")
            }
            val theme = wpb.a
            val themeKey = wpb.b
            val style = theme.e(composer, themeKey).g()
            // Same shape as the certificates loading text, except the third argument comes from
            // .B() rather than .S().
            fkj.h("Android did not expose signing certificates for this package.", null,
                theme.a(composer, themeKey).B(), null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                style, composer, 6, 0, 131066)
            if (u74.k()) {
                u74.m()
            }
        } else {
            composer.N()
        }
    }

    private fun drawCancelButton(scope: k6g, composer: q74, changed: Int) {
        if (composer.q((changed and 0x11) != 16, changed and 1)) {
            if (u74.k()) {
                u74.n(433340353, changed, -1,
                    "com.example.fylofilemanager.feature.tools.ComposableSingletons\$ApkExtractorScreenKt.lambda\$433340353.<anonymous> (ApkExtractorScreen.kt:772)")
            }
            val icon = x62.a(za9.a)
            val modifier = f7c.a_4
            // Icon, sized item and text follow drawInfoTitle in order and size; only the icon
            // source x62.a and the text differ.
            fa9.d(icon, null, u1i.r(modifier, kv5.l(18.0f)), 0L, composer, 432, 8)
            yci.a(u1i.r(modifier, oz1.a.t()), composer, 0)
            fkj.h("Cancel and clean partial output", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0,
                false, 0, 0, null, null, composer, 6, 0, 262142)
            if (u74.k()) {
                u74.m()
            }
        } else {
            composer.N()
        }
    }
}
