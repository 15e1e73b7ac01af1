/*
 * Declares a single drop callback taking transfer data, a Long decoration size and a DrawScope
 * drawing lambda.
 */
package unnamed

import androidx.compose.ui.draganddrop.DragAndDropTransferData
import androidx.compose.ui.graphics.drawscope.DrawScope

interface DragTarget {
    fun acceptDrop(
        transferData: DragAndDropTransferData,
        decorationSize: Long,
        drawDragDecoration: DrawScope.() -> Unit,
    ): Boolean
}
