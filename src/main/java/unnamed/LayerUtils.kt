package unnamed

import androidx.compose.ui.node.NodeKind

fun joa.requestLayerUpdate() {
    val delegate = l(NodeKind(2))
    delegate.l3()
}

fun joa.releaseLayer() {
    val delegate = q()
    delegate.R0()
}

fun joa.invalidateLayoutNode() {
    val delegate = q()
    delegate.H1()
}

fun joa.invalidateNodeCoordinator() {
    val delegate = q()
    delegate.g()
}

/** Hands [block] to the coordinator's layer, if there is one, forcing an update. */
fun joa.updateGraphicsLayer(block: GraphicsLayerScope.() -> Unit) {
    // Returns when D2() is false. Otherwise the layer from l(NodeKind(2)) may still be null, and
    // then block is not run.
    val hasLayerBlock = s().D2()
    if (!hasLayerBlock) return

    val layer = l(NodeKind(2)).b3()
    layer?.run { W3(block, true) }
}
