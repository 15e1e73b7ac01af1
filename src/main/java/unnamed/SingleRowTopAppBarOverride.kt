/*
 * Composes a single-row top app bar for a q0i scope in Compose. It first checks that
 * expandedHeight is finite, then derives the container color through ContainerColorProvider and
 * passes it to a1i.a. Next it builds a box whose background draws that color and which carries
 * semantics and an empty pointer handler. Inside the box, u90.r receives the scope's slots,
 * content colors and heights, along with a cached row built from scope.a(). Values that must
 * survive recomposition live in composer slots, and q74.a.a() marks an empty slot. At the end, a
 * restart lambda is registered so the method can run again with the same scope.
 */
package unnamed


import androidx.compose.ui.input.pointer.PointerInputEventHandler

object DefaultSingleRowTopAppBarOverride : p0i {

    override fun a(scope: q0i, composer: q74, changed: Int) {
        var dirty = changed
        val restartComposer = composer.i(2137486921)
        // The low three bits of changed describe scope. When they are 0, dirty records 4 if scope
        // differs from the stored value and 2 if it is equal, so an equal scope gives dirty 2 and
        // q may skip the body.
        if ((changed and 6) == 0) {
            dirty = (if (restartComposer.W(scope)) 4 else 2) or changed
        }
        if (restartComposer.q((dirty and 3) != 2, dirty and 1)) {
            if (u74.k()) {
                u74.n(
                    2137486921, dirty, -1,
                    "androidx.compose.material3.DefaultSingleRowTopAppBarOverride.SingleRowTopAppBar (AppBar.kt:2442)"
                )
            }
            // On a NaN or infinite height, xkk.a receives the message and the method returns
            // before reading any colors.
            if (scope.d().isNaN() || scope.d().isInfinite()) {
                xkk.a("The expandedHeight is expected to be specified and finite")
                return
            }
            val colors = scope.b()
            scope.g()
            // The cached color state is rebuilt only when colors differ from the stored slot or
            // the slot is still empty.
            val colorsChanged = restartComposer.W(colors) or restartComposer.W(null)
            var targetColorState = restartComposer.E()
            if (colorsChanged || targetColorState === q74.a.a()) {
                targetColorState = s9i.d(ContainerColorProvider(scope))
                restartComposer.u(targetColorState)
            }
            // The value of the resulting state is read later, inside the draw lambda, rather than
            // here.
            val containerColor = a1i.a(
                (targetColorState as lmi<fv2>).value.u(),
                l9c.b(k9c.DefaultEffects, restartComposer, 6), null, null, restartComposer, 0, 12
            )
            // Cached composable lambda that places scope.a() in a layout using arrangement
            // cn0.a.f() and alignment gk.a.i(), and skips when its own flags report no change.
            val rowContent = h13.e(-1658896622, true, { rowComposer: q74, rowChanged: Int ->
                if (rowComposer.q((rowChanged and 3) != 2, rowChanged and 1)) {
                    if (u74.k()) {
                        u74.n(
                            -1658896622, rowChanged, -1,
                            "androidx.compose.material3.DefaultSingleRowTopAppBarOverride.SingleRowTopAppBar.<anonymous> (AppBar.kt:2469)"
                        )
                    }
                    val horizontalArrangement = cn0.a.f()
                    val verticalAlignment = gk.a.i()
                    val content = scope.a()
                    val rowModifier = f7c.a
                    val measurePolicy = g6g.b(horizontalArrangement, verticalAlignment, rowComposer, 54)
                    val compositeKeyHash = h64.a(rowComposer, 0)
                    val localMap = rowComposer.s()
                    val materializedModifier = p74.e(rowComposer, rowModifier)
                    val nodeFactory = j74.g.b()
                    if (rowComposer.l() == null) {
                        h64.d()
                    }
                    rowComposer.K()
                    // The node is created with nodeFactory only while inserting; otherwise the
                    // existing node is reused.
                    if (rowComposer.g()) {
                        rowComposer.H(nodeFactory)
                    } else {
                        rowComposer.t()
                    }
                    val updater = akk.b(rowComposer)
                    akk.e(updater, measurePolicy, j74.g.d())
                    akk.e(updater, localMap, j74.g.f())
                    val setCompositeKeyHash = j74.g.c()
                    // The composite key hash is written on insertion or when it differs from the
                    // stored value.
                    if (updater.g() || updater.E() != compositeKeyHash) {
                        updater.u(compositeKeyHash)
                        updater.z(compositeKeyHash, setCompositeKeyHash)
                    }
                    akk.e(updater, materializedModifier, j74.g.e())
                    // Content runs between the node's start and x(), so its children attach to
                    // this row.
                    content.invoke(m6g.a, rowComposer, 6)
                    rowComposer.x()
                    if (u74.k()) {
                        u74.m()
                    }
                } else {
                    rowComposer.N()
                }
            }, restartComposer, 54)
            scope.g()
            restartComposer.X(690083313)
            restartComposer.R()
            val modifier = f7c.a
            val appBarModifier = scope.e().k(modifier)
            val containerColorChanged = restartComposer.W(containerColor)
            var drawBackground = restartComposer.E()
            // Rebuilt only when the color state object changes. The lambda reads value at draw
            // time, so a new color value needs no new lambda.
            if (containerColorChanged || drawBackground === q74.a.a()) {
                val draw: (wy5) -> Unit = { drawScope ->
                    val color = (containerColor.value as fv2).u()
                    if (!fv2.m(color, fv2.b.e())) {
                        wy5.A0(drawScope, color, 0L, 0L, 0.0f, null, null, 0, 126, null)
                    }
                }
                drawBackground = draw
                restartComposer.u(draw)
            }
            val backgroundModifier = oy5.b(appBarModifier, drawBackground as (wy5) -> Unit)
            var semanticsProperties = restartComposer.E()
            // Cached once with no key, because the property lambda captures nothing.
            if (semanticsProperties === q74.a.a()) {
                val properties: (o9h) -> Unit = { receiver -> j9h.C0(receiver, true) }
                semanticsProperties = properties
                restartComposer.u(properties)
            }
            val semanticsModifier = v8h.d(backgroundModifier, false, semanticsProperties as (o9h) -> Unit, 1, null)
            var pointerHandler = restartComposer.E()
            if (pointerHandler === q74.a.a()) {
                pointerHandler = NoOpPointerHandler
                restartComposer.u(pointerHandler)
            }
            // The constant Unit key means key changes never restart the pointer handler.
            val pointerModifier = ezi.c(semanticsModifier, Unit, pointerHandler as PointerInputEventHandler)
            // The box node below repeats the row's node steps, using alignment gk.a.o().
            val boxMeasurePolicy = ek1.h(gk.a.o(), false)
            val boxKeyHash = h64.a(restartComposer, 0)
            val boxLocalMap = restartComposer.s()
            val boxModifier = p74.e(restartComposer, pointerModifier)
            val boxFactory = j74.g.b()
            if (restartComposer.l() == null) {
                h64.d()
            }
            restartComposer.K()
            if (restartComposer.g()) {
                restartComposer.H(boxFactory)
            } else {
                restartComposer.t()
            }
            val boxUpdater = akk.b(restartComposer)
            akk.e(boxUpdater, boxMeasurePolicy, j74.g.d())
            akk.e(boxUpdater, boxLocalMap, j74.g.f())
            val setBoxKeyHash = j74.g.c()
            if (boxUpdater.g() || boxUpdater.E() != boxKeyHash) {
                boxUpdater.u(boxKeyHash)
                boxUpdater.z(boxKeyHash, setBoxKeyHash)
            }
            akk.e(boxUpdater, boxModifier, j74.g.e())
            val layoutModifier = jq2.b(zil.c(modifier, scope.m()))
            scope.g()
            val heightModifier = u90.s(layoutModifier, null)
            // Bits 1 to 3 of dirty equal 4 only when scope was found changed, and that case
            // invalidates the cached offset lambda.
            val scopeChanged = (dirty and 0xe) == 4
            var offsetProvider = restartComposer.E()
            if (scopeChanged || offsetProvider === q74.a.a()) {
                // Calls scope.g() and always yields 0.0f.
                offsetProvider = ai7 {
                    scope.g()
                    0.0f
                }
                restartComposer.u(offsetProvider)
            }
            val scrolledOffset = offsetProvider as ai7
            // u90.r receives these colors in the order d, f, e, c, so thirdContentColor comes from
            // e() and fourthContentColor comes from c().
            val firstContentColor = scope.b().d()
            val secondContentColor = scope.b().f()
            val fourthContentColor = scope.b().c()
            val thirdContentColor = scope.b().e()
            val firstSlot = scope.j()
            val firstSlotStyle = scope.l()
            val secondSlot = scope.h()
            val secondSlotStyle = scope.i()
            val verticalArrangement = cn0.a.e()
            val horizontalAlignment = scope.k()
            val thirdSlot = scope.f()
            val expandedHeight = scope.d()
            val trailingSetting = scope.c()
            var constantFraction = restartComposer.E()
            if (constantFraction === q74.a.a()) {
                val fraction: () -> Float = { 1.0f }
                constantFraction = fraction
                restartComposer.u(fraction)
            }
            // rowContent is passed in as one of u90.r's slots, and everything here is composed
            // inside the box node.
            u90.r(
                heightModifier, scrolledOffset, firstContentColor, secondContentColor, thirdContentColor,
                fourthContentColor, firstSlot, firstSlotStyle, secondSlot, secondSlotStyle,
                constantFraction as () -> Float, verticalArrangement, horizontalAlignment, 0, false,
                thirdSlot, rowContent, expandedHeight, trailingSetting, restartComposer, 0, 1600566
            )
            restartComposer.x()
            if (u74.k()) {
                u74.m()
            }
        } else {
            restartComposer.N()
        }
        // When m() returns a scope, the lambda re-enters a with the same scope and changed or 1,
        // so 0 becomes 1.
        restartComposer.m()?.a { nextComposer: q74, _: Int ->
            a(scope, nextComposer, wpf.a(changed or 1))
        }
    }
}
