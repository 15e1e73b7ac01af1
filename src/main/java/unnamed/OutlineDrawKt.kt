/*
 * Draws a graphics layer into the current draw context and turns each outline kind into the
 * matching outline setter. Rectangles and rounded rectangles are passed as packed offset and size
 * longs.
 */
package unnamed

fun DrawScope2.drawGraphicsLayer(graphicsLayer: PaneFocusRequester) {
    graphicsLayer.draw(drawContext.canvas, drawContext.graphicsLayer)
}

// offsets and sizes pack their two floats into the high and low 32 bits of a long
fun PaneFocusRequester.drawOutline(outline: Outline2) {
    // Rectangle size is right minus left and bottom minus top, so left 10 and right 40 give width
    // 30.
    when (outline) {
        is Outline2.Rectangle -> setRectOutline(
            Offset2((outline.rect.leftEdge.toRawBits().toLong() shl 32) or (outline.rect.topEdge.toRawBits().toLong() and 0xffffffffL)),
            DefaultLayerSettings(
                ((outline.rect.rightEdge - outline.rect.leftEdge).toRawBits().toLong() shl 32) or
                    ((outline.rect.bottomEdge - outline.rect.topEdge).toRawBits().toLong() and 0xffffffffL)
            )
        )
        is Outline2.Path -> setPathOutline(outline.path)
        is Outline2.Rounded -> {
            // A rounded outline with a path is set as that path. Otherwise only the high 32 bits
            // of cornerRadius are read back as the single radius.
            outline.path?.let { this.setPathOutline(it) } ?: setRoundRectOutline(
                Offset2((outline.roundRect.left.toRawBits().toLong() shl 32) or (outline.roundRect.top.toRawBits().toLong() and 0xffffffffL)),
                DefaultLayerSettings(
                    (outline.roundRect.width.toRawBits().toLong() shl 32) or
                        (outline.roundRect.height.toRawBits().toLong() and 0xffffffffL)
                ),
                Float.fromBits((outline.roundRect.cornerRadius shr 32).toInt())
            )
        }
    }
}
