/*
 * Sits between a layout node and its measure node. Each intrinsic query and each measure call goes
 * to modifierNodeDelegate when the node carries kind bit 512, and to measureNode otherwise, with
 * wrapped (the inner coordinator from b3()) as the child. The inner LookaheadDelegate measures
 * against wrapped's own U2() delegate and stores its constraints in lookaheadConstraints. The
 * outer j0 needs those stored constraints when O2() is true, so the lookahead measure must run
 * first. Placement ends in updateLayerBounds, which sets flags on wrapped around o1().j() and then
 * clears them.
 */
package unnamed

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.layout.AlignmentLine
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.unit.IntSize

internal class MeasureLayoutWrapper(
    layoutNode: LayoutNode,
    measureNode: joa,
) : luc(layoutNode) {

    /**
     * Only a real change rebuilds the delegate. An existing qi0 is kept and rebound through p, and
     * a node without bit 512 drops the delegate. The same test as the initializer below keeps the
     * delegate in step with the current node.
     */
    var measureNode: joa = measureNode
        set(value) {
            if (field != value) {
                modifierNodeDelegate = if ((value.s().y2() and ouc.a(512)) != 0) {
                    modifierNodeDelegate?.also { it.p(value as oi0) } ?: qi0(
                        this,
                        value as oi0
                    )
                } else null
            }
            field = value
        }

    /**
     * Written only by LookaheadDelegate.j0. j0 reads it in the approach pass and compares it with
     * the actual constraints to build the flag passed to it.m.
     */
    var lookaheadConstraints: ue4? = null

    /**
     * The !! throws when b3() is null, so every call that passes wrapped assumes an inner
     * coordinator exists.
     */
    val wrapped: luc get() = b3()!!

    /**
     * Created up front only when layoutNode.l0() is non-null; otherwise H2 creates it later.
     */
    var lookaheadDelegate: wfb? = if (layoutNode.l0() != null)
        LookaheadDelegate() else null

    // Only set when the measure node carries node-kind bit 512, i.e. is also an oi0 node.
    private var modifierNodeDelegate: qi0? =
        if ((measureNode.s().y2() and ouc.a(512)) != 0) qi0(
            this,
            measureNode as oi0
        ) else null

    /**
     * Creates a delegate only when none exists, so repeated calls keep the same instance.
     */
    override fun H2() {
        if (U2() == null) lookaheadDelegate = LookaheadDelegate()
    }

    override fun U2(): wfb? = lookaheadDelegate

    override fun Z2(): Modifier.Node = measureNode.s()

    /**
     * Each intrinsic query follows this pattern: the delegate's node answers when bit 512 is set,
     * else measureNode does, and both get wrapped as the child.
     */
    override fun V(width: Int): Int {
        modifierNodeDelegate?.let {
            return it.d().O0(it, wrapped, width)
        }
        return measureNode.z(this, wrapped, width)
    }

    /**
     * The lookahead delegate's value wins when one exists; otherwise loa.a computes the value on
     * this coordinator.
     */
    override fun b1(alignmentLine: AlignmentLine): Int {
        lookaheadDelegate?.let { return it.m2(alignmentLine) }
        return loa.a(this, alignmentLine)
    }

    override fun d0(height: Int): Int {
        modifierNodeDelegate?.let {
            return it.d().m0(it, wrapped, height)
        }
        return measureNode.g(this, wrapped, height)
    }

    override fun h0(height: Int): Int {
        modifierNodeDelegate?.let {
            return it.d().x1(it, wrapped, height)
        }
        return measureNode.J(this, wrapped, height)
    }

    /**
     * In the approach pass (O2() true), the incoming constraints are replaced by those the
     * lookahead measure recorded. If none were recorded, the call falls to xkk.a with an error
     * message.
     */
    override fun j0(constraints: Long): Placeable {
        val actualConstraints = if (O2()) {
            lookaheadConstraints?.r()
                ?: xkk.a("Lookahead constraints cannot be null in approach pass.")
        } else {
            constraints
        }
        y2(actualConstraints)

        val measureResult = modifierNodeDelegate?.let {
            val node = it.d()
            val hasChange = node.f1(it.g())
            // The flag is true when f1 reports a change or when the actual constraints differ from
            // lookaheadConstraints.
            it.m(hasChange || !ue4.e(actualConstraints, lookaheadConstraints))
            // While it.b() is false, wrapped has F3(true) only for the duration of X1; the next
            // line resets it either way.
            if (!it.b()) {
                wrapped.F3(true)
            }
            val innerMeasureResult = node.X1(it, wrapped, actualConstraints)
            wrapped.F3(false)

            // U2()!! throws unless a lookahead delegate exists whenever the modifier-delegate path
            // runs.
            val sizeChanged = innerMeasureResult.width != U2()!!.I0() ||
                    innerMeasureResult.height != U2()!!.w0()

            // The result reports the lookahead size instead of its own when three things hold:
            // it.b() is false, wrapped's size equals its delegate's t2(), and the inner size
            // differs. For example, an inner 100×50 result against a 120×50 lookahead reports
            // 120×50.
            if (!it.b() &&
                (wrapped.a() == wrapped.U2()?.t2() && sizeChanged)) {
                SizeOverrideResult(innerMeasureResult, this)
            } else {
                innerMeasureResult
            }
        } ?: measureNode.d(this, wrapped, actualConstraints)

        // J3 receives the result before u3 runs, and the coordinator itself is returned as the
        // Placeable.
        J3(measureResult)
        u3()
        return this
    }

    /** Delegates to [measureResult] but reports the lookahead delegate's size. */
    private class SizeOverrideResult(
        private val measureResult: MeasureResult,
        coordinator: MeasureLayoutWrapper,
    ) : MeasureResult {
        /**
         * Both sizes are read once at construction, so later changes to the lookahead delegate do
         * not show here.
         */
        override val width = coordinator.U2()!!.I0()
        override val height = coordinator.U2()!!.w0()
        override val alignmentLines: Map<AlignmentLine, Int>
            get() = measureResult.alignmentLines
        override val rulers: ((t9g) -> Unit)?
            get() = measureResult.rulers
        override fun j() {
            measureResult.j()
        }
    }

    override fun p(width: Int): Int {
        modifierNodeDelegate?.let {
            return it.d().b1(it, wrapped, width)
        }
        return measureNode.q(this, wrapped, width)
    }

    override fun z3(
        canvas: t72,
        graphicsLayer: GraphicsLayer?,
    ) {
        wrapped.E2(canvas, graphicsLayer)
        // Bounds are drawn only when showLayoutBounds is on. They are drawn only if the inner
        // coordinator differs in size or its v1() differs from iz9.b.b().
        if (toa.b(j2()).showLayoutBounds) {
            b3()?.let {
                if (!IntSize.f(a(), it.a()) ||
                    !iz9.h(
                        it.v1(),
                        iz9.b.b()
                    )
                ) {
                    F2(canvas, boundsPaint)
                }
            }
        }
    }

    override fun Q0(
        position: Long,
        zIndex: Float,
        layerBlock: ((GraphicsLayerScope) -> Unit)?,
    ) {
        super.Q0(position, zIndex, layerBlock)
        // Both placement overloads run the super placement first and then updateLayerBounds.
        updateLayerBounds()
    }

    override fun R0(
        position: Long,
        zIndex: Float,
        layer: GraphicsLayer?,
    ) {
        super.R0(position, zIndex, layer)
        updateLayerBounds()
    }

    private fun updateLayerBounds() {
        // Does nothing while D1() is true.
        if (!D1()) {
            v3()
            val wrapped = wrapped
            modifierNodeDelegate?.let {
                val node = it.d()
                val hasChange = node.r0(
                    t1(),
                    U2()!!.s2()
                )

                // G3 gets true only if four things hold: r0 reports no change, it.b() is false,
                // and both this coordinator and wrapped match their delegates' t2(). It is reset
                // to false after o1().j().
                wrapped.G3(
                    !hasChange && !it.b() &&
                            a() == U2()?.t2() &&
                            wrapped.a() == wrapped.U2()?.t2()
                )
            }
            // S1 mirrors C1() only around o1().j() and is cleared afterwards.
            wrapped.S1(C1())
            o1().j()
            wrapped.S1(false)
            wrapped.G3(false)
        }
    }

    /**
     * The lookahead path bypasses modifierNodeDelegate and always asks measureNode, using
     * wrapped's lookahead delegate as the child; each U2()!! requires that delegate to exist.
     */
    inner class LookaheadDelegate : wfb(this@MeasureLayoutWrapper) {
        override fun d0(height: Int): Int {
            return measureNode.g(this, wrapped.U2()!!, height)
        }

        override fun h0(height: Int): Int {
            return measureNode.J(this, wrapped.U2()!!, height)
        }

        override fun V(width: Int): Int {
            return measureNode.z(this, wrapped.U2()!!, width)
        }

        override fun p(width: Int): Int {
            return measureNode.q(this, wrapped.U2()!!, width)
        }

        /**
         * Records the computed value in n2() before returning it, so the line value is both stored
         * and returned.
         */
        override fun b1(alignmentLine: AlignmentLine): Int {
            val alignmentLineValue = loa.a(this, alignmentLine)
            n2().u(alignmentLine, alignmentLineValue)
            return alignmentLineValue
        }

        override fun j0(constraints: Long): Placeable {
            X1(constraints)
            // Storing the constraints here, before measureNode.d, lets the outer j0 find them in
            // its approach pass.
            lookaheadConstraints = ue4.a(constraints)

            val innerPlaceable = measureNode.d(
                this,
                wrapped.U2()!!,
                constraints
            )
            b2(innerPlaceable)
            return this
        }
    }

    companion object {
        /**
         * One paint shared by all instances for layout-bounds drawing, with stroke width 1.0f.
         */
        private val boundsPaint = cw.a().apply {
            color = fv2.b.b()
            strokeWidth = 1.0f
            style = wkd.a.b()
        }
    }
}
