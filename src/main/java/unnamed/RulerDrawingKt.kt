/*
 * Sets ruler positions in a t9g scope. For each gjl ruler in a fixed list, it reads packed insets
 * from the provider's map and passes each edge to L0. It then copies the bounds of each tracked
 * Rect onto the matching ruler. Insets pack four 16-bit values into one Long, and size packs width
 * and height as two 32-bit halves.
 */
package unnamed

import android.graphics.Rect

val rulerTypes: gz9<gjl> = kotlin.run {
    val result = rdc<gjl>(8)
    result.r(ohl.s.h(), gjl.a_4.f())
    result.r(ohl.s.g(), gjl.a_4.e())
    result.r(ohl.s.b(), gjl.a_4.a())
    result.r(ohl.s.d(), gjl.a_4.c())
    result.r(ohl.s.j(), gjl.a_4.g())
    result.r(ohl.s.f(), gjl.a_4.d())
    result.r(ohl.s.k(), gjl.a_4.h())
    result.r(ohl.s.c(), gjl.a_4.b())
    result
}

val rulers: Array<gjl> =
    arrayOf(
        gjl.a_4.f(),
        gjl.a_4.e(),
        gjl.a_4.a(),
        gjl.a_4.h(),
        gjl.a_4.g(),
        gjl.a_4.d(),
        gjl.a_4.c(),
        gjl.a_4.i(),
        gjl.a_4.b(),
    )

/** Places the four rulers from the 16-bit values packed into [insets]; the last two are measured from the far edges. */
private fun t9g.drawRulerInsets(rulers: arf, insets: Long, width: Int, height: Int) {
    // Nothing is placed when kqk.b reports that the insets match mqk.a().
    if (!kqk.b(insets, mqk.a())) {
        // Example: insets 0x0001000200030004 with width 100 give 1, 2, 100 - 3 = 97 and height -
        // 4.
        L0(rulers.a(), ((insets ushr 48) and 0xffffL).toInt())
        L0(rulers.c(), ((insets ushr 32) and 0xffffL).toInt())
        L0(rulers.b(), width - ((insets ushr 16) and 0xffffL).toInt())
        L0(rulers.d(), height - (insets and 0xffffL).toInt())
    }
}

internal fun t9g.drawRulers(rulerProvider: fjl) {
    val size = H().a()

    val chosenRulers = rulerProvider.U0().j()
    // The high 32 bits of size hold the width and the low 32 bits hold the height.
    val width = (size shr 32).toInt()
    val height = (size and 0xffffffffL).toInt()
    for (ruler in rulers) {
        val target = chosenRulers.e(ruler) as bkl
        drawRulerInsets(ruler.a(), target.a(), width, height)
        // The extra pair of inset rulers is placed only when target.g() is true.
        if (target.g()) {
            drawRulerInsets(target.c(), target.d(), width, height)
            drawRulerInsets(target.e(), target.f(), width, height)
        }
        drawRulerInsets(ruler.b(), target.b(), width, height)
    }
    val canvasRulers = rulerProvider.t1()
    if (canvasRulers.h()) {
        val rulers = rulerProvider.n1()
        val content = canvasRulers.a
        // Entries of canvasRulers and of n1() are paired by index, so both must stay in the same
        // order.
        for (index in 0 until canvasRulers.b) {
            val state = content[index] as afc
            val ruler = rulers[index]
            val boundsInRoot = state.value as Rect
            L0(ruler.a(), boundsInRoot.left)
            L0(ruler.c(), boundsInRoot.top)
            L0(ruler.b(), boundsInRoot.right)
            L0(ruler.d(), boundsInRoot.bottom)
        }
    }
}
