/*
 * Builds a y8h for a layout node. It walks the node's chain to find the first w8h, then passes
 * that node's s() result, the merging flag, the layout node and a fallback m8h into the
 * constructor.
 */
package unnamed

public fun createSemanticsNode(
    layoutNode: poa,
    mergingEnabled: Boolean,
): y8h {
    val chain = layoutNode.u0()
    // Each candidate below is checked against kindSet, which is built from the value 8.
    val kindSet = ouc.a(8)
    var outerMerging: w8h? = null
    // The walk only starts if the whole chain passes the kindSet check.
    if (juc.c(chain) and kindSet != 0) {
        var i = chain.k()
        loop@ while (i != null) {
            if (i.y2() and kindSet != 0) {
                var delegate: f7c.c? = i
                var mutableVector: dfc<f7c.c>? = null
                while (delegate != null) {
                    // The first w8h found ends both loops at once through the labelled break.
                    if (delegate is w8h) {
                        outerMerging = delegate
                        break@loop
                    } else if (delegate.y2() and kindSet != 0 && delegate is lc5) {
                        var child = delegate.Y2()
                        var count = 0
                        while (child != null) {
                            if (child.y2() and kindSet != 0) {
                                count++
                                if (count == 1) {
                                    delegate = child
                                } else {
                                    if (mutableVector == null) {
                                        mutableVector = dfc(arrayOfNulls<f7c.c>(16), 0)
                                    }
                                    if (delegate != null) {
                                        mutableVector.d(delegate)
                                        delegate = null
                                    }
                                    mutableVector.d(child)
                                }
                            }
                            child = child.u2()
                        }
                        // When exactly one child matched, the inner loop goes on with that child
                        // and skips ec5.b.
                        if (count == 1) continue
                    }
                    delegate = ec5.b(mutableVector)
                }
            }
            // Stops walking the chain once t2() fails the kindSet check.
            if (i.t2() and kindSet == 0) break
            i = i.u2()
        }
    }
    // If no w8h was found, outerMerging is still null and this line throws.
    val outerNode = outerMerging!!.s()
    return y8h(
        outerNode,
        mergingEnabled,
        layoutNode,
        layoutNode.h() ?: m8h()
    )
}

/**
 * Offsets q() by two billion, so q() of 5 gives 2000000005. Any q() above 147483647 wraps past
 * Int.MAX_VALUE into a negative value.
 */
public val y8h.unmergedId: Int
    get() = q() + 2000000000

/**
 * Offsets q() by one billion, so q() of 5 gives 1000000005.
 */
public val y8h.mergedId: Int
    get() = q() + 1000000000

public val y8h.role: h3g?
    get() = n8h.a(z(), f9h.F())
