/*
 * Builds a bookmarks sheet through composer calls. bookmarksDrawerSheet keeps a counter that
 * starts at zero, plus an effect that sets it to zero while the sheet is closed and, while it is
 * open, raises it one step at a time until it equals the bookmark count. bookmarksPanelContent
 * draws a header with the total count, then either an empty-state hint or one bookmarkRow per
 * entry; a row counts as revealed when its index is below the counter. Each row animates a reveal
 * value between 0 and 1, and applyRevealLayer turns that value into layer values, so the rows
 * appear one after another. A tap on a row sends its entry to onOpen, and the trailing element
 * sends it to onAction.
 */
package unnamed

/**
 * Restart entry for bookmarkRow. bookmarkRow registers it through scope.a with its own arguments
 * and its original changed value. It calls bookmarkRow again with changed ORed with 1 and passed
 * through wpf.a; force is never read.
 */
fun bookmarkRowRecompose(entry: FileEntry, index: Int, count: Int, revealed: Boolean, onOpen: Function0<Unit>, onAction: Function0<Unit>, changed: Int, composer: q74, force: Int): Unit {
    bookmarkRow(entry, index, count, revealed, onOpen, onAction, composer, wpf.a(changed or 1))
    return Unit
}

/**
 * Maps the reveal value v onto the layer: v goes to layer.i, and (1 - v) times the negated P1 of
 * 16dp goes to layer.Q. At v = 0 the second value is the full negative P1(16dp), at v = 0.5 it is
 * half of that, and at v = 1 it is zero.
 */
fun applyRevealLayer(reveal: lmi<Float>, layer: mr8): Unit {
    layer.i(revealValue(reveal))
    layer.Q((1.0f - revealValue(reveal)) * -layer.P1(kv5.l(16.0f)))
    return Unit
}

/**
 * Restart entry for bookmarksDrawerSheet, registered by it through scope.a. It passes the resolved
 * modifier and the original defaults back in, with changed ORed with 1 and passed through wpf.a;
 * force is not read.
 */
fun bookmarksDrawerSheetRecompose(isOpen: Boolean, bookmarks: List<FileEntry>, onOpen: Function1<FileEntry, Unit>, onAction: Function1<FileEntry, Unit>, modifier: f7c, changed: Int, defaults: Int, composer: q74, force: Int): Unit {
    bookmarksDrawerSheet(isOpen, bookmarks, onOpen, onAction, modifier, composer, wpf.a(changed or 1), defaults)
    return Unit
}

/**
 * Sends the row's entry to the sheet-level onOpen. The cached per-row lambdas built in
 * bookmarksPanelContent call this.
 */
fun invokeClick(onOpen: Function1<FileEntry, Unit>, entry: FileEntry): Unit {
    onOpen.invoke(entry)
    return Unit
}

/**
 * Content lambda handed to glc.v. It receives the column scope, lays out a header row and then
 * either the empty hint or the list of rows. It reads counter to decide which rows are revealed.
 */
fun bookmarksPanelContent(bookmarks: List<FileEntry>, onOpen: Function1<FileEntry, Unit>, onAction: Function1<FileEntry, Unit>, counter: tdc, column: hx2, composer: q74, changed: Int): Unit {
    var flags = changed
    // The column argument gets its change bits from composer.W only when the caller left its slot
    // of changed at zero.
    if ((flags and 6) == 0) {
        flags = flags or (if (composer.W(column)) 4 else 2)
    }
    if (composer.q((flags and 0x13) != 18, flags and 1)) {
        if (u74.k()) {
            u74.n(-1389081251, flags, -1, "com.elmedor.fylofilemanager.designsystem.component.BookmarksDrawerSheet.<anonymous> (BookmarksPanel.kt:85)")
        }
        val modifierCompanion = f7c.a_4
        val fullWidth = u1i.h(modifierCompanion, 0.0f, 1, null)
        val spacing = NotebookSpacing.a
        val start = spacing.a()
        val end = spacing.a()
        val headerModifier = whd.p(fullWidth, start, spacing.a(), end, spacing.c())
        val alignmentCompanion = gk.a_4
        val centerVertically = alignmentCompanion.i()
        val arrangement = cn0.a
        val headerPolicy = g6g.b(arrangement.p(spacing.c()), centerVertically, composer, 54)
        val headerHash = java.lang.Long.hashCode(h64.b(composer, 0))
        val headerLocals = composer.s()
        val headerMaterialized = p74.e(composer, headerModifier)
        val nodeCompanion = j74.g_2
        val headerFactory = nodeCompanion.b()
        if (composer.l() == null) {
            h64.d()
        }
        // Every layout node here follows the same sequence. K() comes first, then H with the node
        // factory when g() is true or t() otherwise. The akk updater then sets the policy, locals,
        // hash and materialized modifier, and a later x() closes the node.
        composer.K()
        if (composer.g()) {
            composer.H(headerFactory)
        } else {
            composer.t()
        }
        val headerUpdater = akk.b(composer)
        akk.e(headerUpdater, headerPolicy, nodeCompanion.d())
        akk.e(headerUpdater, headerLocals, nodeCompanion.f())
        akk.c(headerUpdater, headerHash, nodeCompanion.c())
        akk.d(headerUpdater, nodeCompanion.a())
        akk.e(headerUpdater, headerMaterialized, nodeCompanion.e())
        val rowScope = m6g.a
        val icon = mh1.a(za9.a)
        val theme = wpb.a
        val themeStable = wpb.b
        val iconTint = theme.a(composer, themeStable).Z()
        fa9.d(icon, null, u1i.r(modifierCompanion, kv5.l(22.0f)), iconTint, composer, 432, 0)
        fkj.h("Bookmarks", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, theme.e(composer, themeStable).D(), composer, 6, 0, 131070)
        // The header shows the full list size, so the total is visible even while rows are still
        // unrevealed.
        val countText = bookmarks.size.toString()
        val countStyle = theme.e(composer, themeStable).w()
        fkj.h(countText, null, theme.a(composer, themeStable).S(), null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, countStyle, composer, 0, 0, 131066)
        composer.x()
        // With an empty list only the hint is drawn. The function closes the X group with R, ends
        // tracing and returns early, so no list node is started.
        if (bookmarks.isEmpty()) {
            composer.X(-108778216)
            val emptyStyle = theme.e(composer, themeStable).e()
            val emptyColor = theme.a(composer, themeStable).S()
            fkj.h("Nothing bookmarked yet. Long-press a file or folder and choose Add bookmark.", whd.n(modifierCompanion, spacing.a(), spacing.c()), emptyColor, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, emptyStyle, composer, 54, 0, 131064)
            composer.R()
            if (u74.k()) {
                u74.m()
            }
            return Unit
        }
        // The non-empty path opens and closes its own X/R group under a different key, mirroring
        // the empty branch before the list node begins.
        composer.X(-113272379)
        composer.R()
        val listModifier = whd.o(dpg.i(hx2.b(column, modifierCompanion, 1.0f, false, 2, null), dpg.d(0, composer, 0, 1), false, null, false, 14, null), spacing.c(), 0.0f, 2, null)
        val listPolicy = dx2.a(arrangement.p(kv5.l(2.0f)), alignmentCompanion.k(), composer, 6)
        val listHash = java.lang.Long.hashCode(h64.b(composer, 0))
        val listLocals = composer.s()
        val listMaterialized = p74.e(composer, listModifier)
        val listFactory = nodeCompanion.b()
        if (composer.l() == null) {
            h64.d()
        }
        composer.K()
        if (composer.g()) {
            composer.H(listFactory)
        } else {
            composer.t()
        }
        val listUpdater = akk.b(composer)
        akk.e(listUpdater, listPolicy, nodeCompanion.d())
        akk.e(listUpdater, listLocals, nodeCompanion.f())
        akk.c(listUpdater, listHash, nodeCompanion.c())
        akk.d(listUpdater, nodeCompanion.a())
        akk.e(listUpdater, listMaterialized, nodeCompanion.e())
        val columnScope = jx2.a
        composer.X(-1072322489)
        var index = 0
        for (item in bookmarks) {
            val nextIndex = index + 1
            if (index < 0) {
                uu2.x()
            }
            val entry = item
            val count = bookmarks.size
            // A row is revealed once the counter has passed its index. With a counter of 2, rows 0
            // and 1 are revealed and row 2 is not.
            val revealed = index < countOf(counter)
            // The open lambda is kept in the composer slot and rebuilt only when onOpen or the
            // entry changed, or when the slot still holds the q74.a_4.a() sentinel. Otherwise the
            // stored lambda is reused across passes.
            val openChanged = composer.W(onOpen) or composer.W(entry)
            var openCallback = composer.E()
            if (openChanged || openCallback == q74.a_4.a()) {
                openCallback = { invokeClick(onOpen, entry) }
                composer.u(openCallback)
            }
            val rowOpen = openCallback as Function0<Unit>
            // The action lambda is cached the same way, keyed on onAction and the entry.
            val actionChanged = composer.W(onAction) or composer.W(entry)
            var actionCallback = composer.E()
            if (actionChanged || actionCallback == q74.a_4.a()) {
                actionCallback = { invokeLongPress(onAction, entry) }
                composer.u(actionCallback)
            }
            // The list size is passed along with the index so the row can pick a shape for its
            // position.
            bookmarkRow(entry, index, count, revealed, rowOpen, actionCallback as Function0<Unit>, composer, 0)
            index = nextIndex
        }
        composer.R()
        composer.x()
        if (u74.k()) {
            u74.m()
        }
    } else {
        composer.N()
    }
    return Unit
}

fun invokeLongPress(onAction: Function1<FileEntry, Unit>, entry: FileEntry): Unit {
    onAction.invoke(entry)
    return Unit
}

/**
 * Inner content of one row. It has a 36dp box holding IconContent for the entry, a column with a
 * title and a subtitle, and a trailing 36dp z99.v element that receives onAction.
 */
fun bookmarkRowContent(onAction: Function0<Unit>, entry: FileEntry, iconStyle: FolderIconStyle, composer: q74, changed: Int): Unit {
    if (composer.q((changed and 3) != 2, changed and 1)) {
        if (u74.k()) {
            u74.n(43506700, changed, -1, "com.elmedor.fylofilemanager.designsystem.component.BookmarkRow.<anonymous> (BookmarksPanel.kt:164)")
        }
        val modifierCompanion = f7c.a_4
        val spacing = NotebookSpacing.a
        val rowModifier = whd.n(modifierCompanion, spacing.c(), spacing.e())
        val alignmentCompanion = gk.a_4
        val centerVertically = alignmentCompanion.i()
        val arrangement = cn0.a
        val rowPolicy = g6g.b(arrangement.p(spacing.c()), centerVertically, composer, 54)
        val rowHash = java.lang.Long.hashCode(h64.b(composer, 0))
        val rowLocals = composer.s()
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
        akk.e(rowUpdater, rowLocals, nodeCompanion.f())
        akk.c(rowUpdater, rowHash, nodeCompanion.c())
        akk.d(rowUpdater, nodeCompanion.a())
        akk.e(rowUpdater, rowMaterialized, nodeCompanion.e())
        val rowScope = m6g.a
        val iconBoxModifier = jq2.a(u1i.r(modifierCompanion, kv5.l(36.0f)), u4g.d(kv5.l(10.0f)))
        val iconBoxPolicy = ek1.h(alignmentCompanion.e(), false)
        val iconBoxHash = java.lang.Long.hashCode(h64.b(composer, 0))
        val iconBoxLocals = composer.s()
        val iconBoxMaterialized = p74.e(composer, iconBoxModifier)
        val iconBoxFactory = nodeCompanion.b()
        if (composer.l() == null) {
            h64.d()
        }
        composer.K()
        if (composer.g()) {
            composer.H(iconBoxFactory)
        } else {
            composer.t()
        }
        val iconBoxUpdater = akk.b(composer)
        akk.e(iconBoxUpdater, iconBoxPolicy, nodeCompanion.d())
        akk.e(iconBoxUpdater, iconBoxLocals, nodeCompanion.f())
        akk.c(iconBoxUpdater, iconBoxHash, nodeCompanion.c())
        akk.d(iconBoxUpdater, nodeCompanion.a())
        akk.e(iconBoxUpdater, iconBoxMaterialized, nodeCompanion.e())
        val boxScope = lk1.a
        IconContent.A(entry, iconStyle, u1i.r(modifierCompanion, kv5.l(36.0f)), kv5.l(20.0f), 0.0f, composer, 3456, 16)
        composer.x()
        val textModifier = k6g.b(rowScope, modifierCompanion, 1.0f, false, 2, null)
        val textPolicy = dx2.a(arrangement.i(), alignmentCompanion.k(), composer, 0)
        val textHash = java.lang.Long.hashCode(h64.b(composer, 0))
        val textLocals = composer.s()
        val textMaterialized = p74.e(composer, textModifier)
        val textFactory = nodeCompanion.b()
        if (composer.l() == null) {
            h64.d()
        }
        composer.K()
        if (composer.g()) {
            composer.H(textFactory)
        } else {
            composer.t()
        }
        val textUpdater = akk.b(composer)
        akk.e(textUpdater, textPolicy, nodeCompanion.d())
        akk.e(textUpdater, textLocals, nodeCompanion.f())
        akk.c(textUpdater, textHash, nodeCompanion.c())
        akk.d(textUpdater, nodeCompanion.a())
        akk.e(textUpdater, textMaterialized, nodeCompanion.e())
        val columnScope = jx2.a
        val title = entry.h()
        val theme = wpb.a
        val themeStable = wpb.b
        val titleStyle = theme.e(composer, themeStable).e()
        val overflow = rlj.a
        fkj.h(title, null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, overflow.b(), false, 1, 0, null, titleStyle, composer, 0, 24960, 110590)
        // Folders get the fixed subtitle "Folder". Any other entry takes its subtitle from aui.u1
        // applied to entry.j(), '/' and "Storage".
        val subtitle = if (entry.m()) "Folder" else aui.u1(entry.j(), '/', "Storage")
        val subtitleStyle = theme.e(composer, themeStable).y()
        fkj.h(subtitle, null, theme.a(composer, themeStable).S(), null, 0L, null, null, null, 0L, null, null, 0L, overflow.b(), false, 1, 0, null, subtitleStyle, composer, 0, 24960, 110586)
        composer.x()
        z99.v(onAction, i99.a_4.n(composer, i99.g), u1i.r(modifierCompanion, kv5.l(36.0f)), false, null, null, t83.a.b(), composer, aa9.c shl 3 or 0x180180, 56)
        composer.x()
        if (u74.k()) {
            u74.m()
        }
    } else {
        composer.N()
    }
    return Unit
}

/**
 * Draws one bookmark row as a myi.j surface that receives onOpen. Its shape depends on index and
 * count, and its layer is driven by an animation toward the revealed state.
 */
fun bookmarkRow(entry: FileEntry, index: Int, count: Int, revealed: Boolean, onOpen: Function0<Unit>, onAction: Function0<Unit>, composer: q74, changed: Int) {
    var flags = changed
    val restartable = composer.i(-2012075455)
    // Each parameter has its own bit slot in flags. A slot is filled from a composer comparison of
    // that argument only when the caller passed zero there.
    if ((changed and 6) == 0) {
        flags = (if (restartable.W(entry)) 4 else 2) or changed
    }
    if ((changed and 0x30) == 0) {
        flags = flags or (if (restartable.c(index)) 32 else 16)
    }
    if ((changed and 0x180) == 0) {
        flags = flags or (if (restartable.c(count)) 256 else 128)
    }
    if ((changed and 0xc00) == 0) {
        flags = flags or (if (restartable.a(revealed)) 2048 else 1024)
    }
    if ((changed and 0x6000) == 0) {
        flags = flags or (if (restartable.G(onOpen)) 16384 else 8192)
    }
    if ((0x30000 and changed) == 0) {
        flags = flags or (if (restartable.G(onAction)) 131072 else 65536)
    }
    if (restartable.q((0x12493 and flags) != 74898, flags and 1)) {
        if (u74.k()) {
            u74.n(-2012075455, flags, -1, "com.elmedor.fylofilemanager.designsystem.component.BookmarkRow (BookmarksPanel.kt:145)")
        }
        val iconStyle = restartable.o(ThemeKt.j())
        // The target is 1f when the row is revealed and 0f otherwise. f00.e moves reveal toward it
        // under the label "bookmarkReveal", so flipping revealed animates rather than jumps.
        val target = if (revealed) 1.0f else 0.0f
        val reveal = f00.e(target, n08.a.e(restartable, 6), 0.0f, "bookmarkReveal", null, restartable, 3072, 20)
        val containerColor = wpb.a.a(restartable, wpb.b).n0()
        // NavPillIcons.y picks the shape from the row's index and the list size, so rows at
        // different positions can get different shapes.
        val shape = NavPillIcons.y(index, count)
        val fillWidth = u1i.h(f7c.a_4, 0.0f, 1, null)
        // The layer block is cached and rebuilt only when the reveal object changes. It reads the
        // value through applyRevealLayer each time it runs.
        val revealChanged = restartable.W(reveal)
        var layerBlock = restartable.E()
        if (revealChanged || layerBlock == q74.a_4.a()) {
            layerBlock = { layer: mr8 -> applyRevealLayer(reveal, layer) }
            restartable.u(layerBlock)
        }
        // (flags shr 12) and 0xe moves onOpen's change bits, which sit at 0x6000, down into the
        // lowest slot, because myi.j takes onOpen as its first argument.
        myi.j(onOpen, kr8.c(fillWidth, layerBlock as Function1<mr8, Unit>), false, shape, containerColor, 0L, 0.0f, 0.0f, null, null, h13.e(43506700, true, { rowComposer: q74, rowChanged: Int -> bookmarkRowContent(onAction, entry, iconStyle, rowComposer, rowChanged) }, restartable, 54), restartable, (flags shr 12) and 0xe, 6, 996)
        if (u74.k()) {
            u74.m()
        }
    } else {
        restartable.N()
    }
    // When m() returns a scope, the row registers bookmarkRowRecompose with its unchanged
    // arguments so it can be run again later.
    val scope = restartable.m()
    if (scope != null) {
        scope.a { scopeComposer: q74, force: Int -> bookmarkRowRecompose(entry, index, count, revealed, onOpen, onAction, changed, scopeComposer, force) }
    }
}

/**
 * Reads the current animated value. Both applyRevealLayer terms use it.
 */
fun revealValue(reveal: lmi<Float>): Float {
    return reveal.value
}

/**
 * Hosts the bookmarks sheet. It owns the reveal counter and its effect, and it passes both the
 * counter and the callbacks down to bookmarksPanelContent.
 */
fun bookmarksDrawerSheet(isOpen: Boolean, bookmarks: List<FileEntry>, onOpen: Function1<FileEntry, Unit>, onAction: Function1<FileEntry, Unit>, modifier: f7c, composer: q74, changed: Int, defaults: Int) {
    var flags = changed
    var actualModifier = modifier
    val defaultChanged = false
    val restartable = composer.i(-1035984255)
    if ((changed and 6) == 0) {
        flags = (if (restartable.a(isOpen)) 4 else 2) or changed
    }
    if ((changed and 0x30) == 0) {
        flags = flags or (if (restartable.G(bookmarks)) 32 else 16)
    }
    if ((changed and 0x180) == 0) {
        flags = flags or (if (restartable.G(onOpen)) 256 else 128)
    }
    if ((changed and 0xc00) == 0) {
        flags = flags or (if (restartable.G(onAction)) 2048 else 1024)
    }
    // Bit 0x10 of defaults marks modifier as omitted. In that case its slot is set to 0x6000
    // without a comparison, and the body substitutes f7c.a_4.
    val modifierDefault = defaults and 0x10
    if (modifierDefault != 0) {
        flags = flags or 0x6000
    } else if ((changed and 0x6000) == 0) {
        flags = flags or (if (restartable.W(modifier)) 16384 else 8192)
    }
    if (restartable.q((flags and 0x2493) != 9362, flags and 1)) {
        actualModifier = if (modifierDefault != 0) f7c.a_4 else actualModifier
        if (u74.k()) {
            u74.n(-1035984255, flags, -1, "com.elmedor.fylofilemanager.designsystem.component.BookmarksDrawerSheet (BookmarksPanel.kt:65)")
        }
        // The counter is created once with u8i.a(0) and kept in the composer slot. Reveal progress
        // therefore survives later passes instead of restarting from zero.
        var remembered = restartable.E()
        val composerCompanion = q74.a_4
        if (remembered == composerCompanion.a()) {
            remembered = u8i.a(0)
            restartable.u(remembered)
        }
        val counter = remembered as tdc
        val openKey = isOpen
        val sizeKey = bookmarks.size
        // openChanged is true only when the isOpen slot of flags equals 4. Combined with
        // G(bookmarks), it decides whether the effect lambda is rebuilt so that it captures the
        // current isOpen and list.
        val openFlags = flags and 0xe
        val openChanged = if (openFlags == 4) true else defaultChanged
        val keysChanged = restartable.G(bookmarks) or openChanged
        var effect = restartable.E()
        if (keysChanged || effect == composerCompanion.a()) {
            // Reveals the rows one at a time while the sheet is open; resets when it is closed.
            val revealRows: suspend um4.() -> Unit = revealRows@{
                // When the sheet is closed the counter drops to 0, so all rows are hidden again
                // and the next opening reveals them from the first row.
                if (!isOpen) {
                    writeCount(counter, 0)
                    return@revealRows
                }
                // The counter rises by one after each ac5.b(18L) call until it reaches the list
                // size. For 3 bookmarks it goes 0, 1, 2, 3, and rows 0, 1 and 2 become revealed in
                // turn. If the counter already equals or exceeds the size, the loop does not run.
                while (readCount(counter) < bookmarks.size) {
                    ac5.b(18L)
                    writeCount(counter, readCount(counter) + 1)
                }
            }
            effect = revealRows
            restartable.u(effect)
        }
        // jg6.f receives isOpen and the list size as keys, together with the cached effect.
        jg6.f(openKey, sizeKey, effect as suspend um4.() -> Unit, restartable, openFlags)
        // The sheet content is bookmarksPanelContent, given the same counter, so the rows see each
        // value the effect writes.
        glc.v(actualModifier, u4g.f(0.0f, kv5.l(28.0f), kv5.l(28.0f), 0.0f, 9, null), 0L, 0L, 0.0f, null, h13.e(-1389081251, true, { column: hx2, sheetComposer: q74, sheetChanged: Int -> bookmarksPanelContent(bookmarks, onOpen, onAction, counter, column, sheetComposer, sheetChanged) }, restartable, 54), restartable, (flags shr 12) and 0xe or 0x180000, 60)
        if (u74.k()) {
            u74.m()
        }
    } else {
        restartable.N()
    }
    val scope = restartable.m()
    if (scope != null) {
        // The resolved modifier is copied into a val so the restart lambda passes the substituted
        // default rather than the raw argument.
        val finalModifier = actualModifier
        scope.a { scopeComposer: q74, force: Int -> bookmarksDrawerSheetRecompose(isOpen, bookmarks, onOpen, onAction, finalModifier, changed, defaults, scopeComposer, force) }
    }
}

/**
 * Reads the counter with counter.d(). Rows call it directly.
 */
fun countOf(counter: tdc): Int {
    return counter.d()
}

/**
 * Writes the counter with counter.g(value).
 */
fun setCount(counter: tdc, value: Int) {
    counter.g(value)
}

/**
 * readCount and writeCount only delegate to countOf and setCount; the reveal effect uses this
 * pair.
 */
fun readCount(counter: tdc): Int {
    return countOf(counter)
}

fun writeCount(counter: tdc, value: Int) {
    setCount(counter, value)
}
