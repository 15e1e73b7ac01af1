package unnamed

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.TextLayoutResult

/** Shape of a Mermaid flowchart node, chosen by its brackets. */
enum class NodeShape { RECT, ROUND, STADIUM, SUBROUTINE, CYLINDER, CIRCLE, DIAMOND, HEXAGON }

/** A node of a parsed Mermaid flowchart; a later statement may relabel or reshape it. */
class MermaidNode(val id: String, var label: String, var shape: NodeShape)

/** An edge between two node ids, with its optional label and line style. */
data class MermaidEdge(
    val from: String,
    val to: String,
    val label: String?,
    val arrow: Boolean,
    val dotted: Boolean,
    val thick: Boolean,
)

/** A parsed flowchart: direction flags, nodes in first-seen order, and edges. */
class MermaidChart(
    val topToBottom: Boolean,
    val reversed: Boolean,
    val nodes: List<MermaidNode>,
    val edges: List<MermaidEdge>,
)

/** A node with its measured label and its box, moved into place by the layout. */
class PlacedNode(val node: MermaidNode, val textLayout: TextLayoutResult, var rect: Rect)
