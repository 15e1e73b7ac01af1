/*
 * Copies a node: a new NodeCopy gets c(), j(), i() and each e() element's copy().
 */
package unnamed

class NodeCopy : wh6() {
    override fun copy(): kh6 {
        val result = NodeCopy()
        result.d(c())
        result.l(j())
        result.k(i())
        result.e().addAll(e().map { it.copy() })
        return result
    }
}
