package unnamed

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

private val tableSeparatorPattern = Regex("""^\s*\|?\s*:?-+:?\s*(\|\s*:?-+:?\s*)*\|?\s*$""")

// ---------------------------------------------------------------------------
// LaTeX symbols
// ---------------------------------------------------------------------------

internal val defaultTextStyle = TextStyle(
    fontFamily = FontFamily.Serif,
    fontStyle = FontStyle.Italic,
)

internal val entityMap = mapOf(
    "alpha" to "\u03b1", "beta" to "\u03b2", "gamma" to "\u03b3", "delta" to "\u03b4",
    "epsilon" to "\u03b5", "varepsilon" to "\u03b5", "zeta" to "\u03b6", "eta" to "\u03b7",
    "theta" to "\u03b8", "vartheta" to "\u03d1", "iota" to "\u03b9", "kappa" to "\u03ba",
    "lambda" to "\u03bb", "mu" to "\u03bc", "nu" to "\u03bd", "xi" to "\u03be",
    "pi" to "\u03c0", "varpi" to "\u03d6", "rho" to "\u03c1", "sigma" to "\u03c3",
    "varsigma" to "\u03c2", "tau" to "\u03c4", "upsilon" to "\u03c5", "phi" to "\u03c6",
    "varphi" to "\u03c6", "chi" to "\u03c7", "psi" to "\u03c8", "omega" to "\u03c9",
    "Gamma" to "\u0393", "Delta" to "\u0394", "Theta" to "\u0398", "Lambda" to "\u039b",
    "Xi" to "\u039e", "Pi" to "\u03a0", "Sigma" to "\u03a3", "Upsilon" to "\u03a5",
    "Phi" to "\u03a6", "Psi" to "\u03a8", "Omega" to "\u03a9",
    "sum" to "\u2211", "prod" to "\u220f", "coprod" to "\u2210",
    "int" to "\u222b", "iint" to "\u222c", "iiint" to "\u222d", "oint" to "\u222e",
    "partial" to "\u2202", "nabla" to "\u2207", "infty" to "\u221e",
    "pm" to "\u00b1", "mp" to "\u2213", "times" to "\u00d7", "div" to "\u00f7",
    "cdot" to "\u00b7", "cdots" to "\u22ef", "ldots" to "\u2026", "dots" to "\u2026",
    "vdots" to "\u22ee", "ddots" to "\u22f1",
    "leq" to "\u2264", "le" to "\u2264", "geq" to "\u2265", "ge" to "\u2265",
    "neq" to "\u2260", "ne" to "\u2260", "approx" to "\u2248", "equiv" to "\u2261",
    "sim" to "\u223c", "simeq" to "\u2243", "cong" to "\u2245", "propto" to "\u221d",
    "ll" to "\u226a", "gg" to "\u226b",
    "in" to "\u2208", "notin" to "\u2209", "ni" to "\u220b",
    "subset" to "\u2282", "subseteq" to "\u2286", "supset" to "\u2283", "supseteq" to "\u2287",
    "cup" to "\u222a", "cap" to "\u2229", "emptyset" to "\u2205", "varnothing" to "\u2205",
    "setminus" to "\u2216",
    "forall" to "\u2200", "exists" to "\u2203", "nexists" to "\u2204",
    "neg" to "\u00ac", "lnot" to "\u00ac", "land" to "\u2227", "wedge" to "\u2227",
    "lor" to "\u2228", "vee" to "\u2228", "oplus" to "\u2295", "otimes" to "\u2297",
    "circ" to "\u2218", "bullet" to "\u2022", "star" to "\u22c6",
    "to" to "\u2192", "rightarrow" to "\u2192", "leftarrow" to "\u2190", "gets" to "\u2190",
    "leftrightarrow" to "\u2194",
    "Rightarrow" to "\u21d2", "Leftarrow" to "\u21d0", "Leftrightarrow" to "\u21d4",
    "implies" to "\u27f9", "iff" to "\u27fa", "mapsto" to "\u21a6",
    "uparrow" to "\u2191", "downarrow" to "\u2193",
    "longrightarrow" to "\u27f6", "longleftarrow" to "\u27f5",
    "angle" to "\u2220", "perp" to "\u22a5", "parallel" to "\u2225", "mid" to "\u2223",
    "degree" to "\u00b0", "prime" to "\u2032",
    "hbar" to "\u210f", "ell" to "\u2113", "Re" to "\u211c", "Im" to "\u2111", "aleph" to "\u2135",
    "mathbb{R}" to "\u211d", "mathbb{N}" to "\u2115", "mathbb{Z}" to "\u2124",
    "mathbb{Q}" to "\u211a", "mathbb{C}" to "\u2102",
    "langle" to "\u27e8", "rangle" to "\u27e9",
    "lfloor" to "\u230a", "rfloor" to "\u230b", "lceil" to "\u2308", "rceil" to "\u2309",
    "lbrace" to "{", "rbrace" to "}",
    "{" to "{", "}" to "}", "%" to "%", "\$" to "\$", "&" to "&",
    "#" to "#", "_" to "_",
    "quad" to "  ", "qquad" to "    ", "," to " ", ";" to " ", ":" to " ",
    "!" to "", " " to " ",
    "sin" to "sin", "cos" to "cos", "tan" to "tan", "log" to "log",
    "ln" to "ln", "exp" to "exp", "lim" to "lim", "max" to "max",
    "min" to "min", "det" to "det", "sup" to "sup", "inf" to "inf",
    "arg" to "arg", "sinh" to "sinh", "cosh" to "cosh", "tanh" to "tanh",
    "arcsin" to "arcsin", "arccos" to "arccos", "arctan" to "arctan",
    "left" to "", "right" to "",
    "big" to "", "Big" to "", "bigg" to "", "Bigg" to "",
    "displaystyle" to "", "limits" to "", "nolimits" to "",
    "middle" to "",
)

// ---------------------------------------------------------------------------
// Mermaid parsing
// ---------------------------------------------------------------------------

private val graphHeaderPattern = Regex("""^\s*(graph|flowchart)\b\s*(TD|TB|BT|LR|RL)?""", RegexOption.IGNORE_CASE)
private val nodeIdPattern = Regex("""^[\p{L}\p{N}_](?:[\p{L}\p{N}_]|-(?![-.>]))*""")
private val edgePattern = Regex("""^\s*(--|==|-\.)\s*([^\s>|-][^>|]*?)\s*(-{2,}>|={2,}>|\.-+>|-{3,}|={3,}|\.-+)\s*""")
private val edgeLabelPattern = Regex("""^\s*<?((?:-{2,}|={2,}|-\.+-)(?:>|o|x)?|~~~)\s*(?:\|([^|]*)\|)?\s*""")
private val shapeList = listOf(
    Triple("(((", ")))", NodeShape.CIRCLE),
    Triple("((", "))", NodeShape.CIRCLE),
    Triple("([", "])", NodeShape.STADIUM),
    Triple("[[", "]]", NodeShape.SUBROUTINE),
    Triple("[(", ")]", NodeShape.CYLINDER),
    Triple("{{", "}}", NodeShape.HEXAGON),
    Triple("[/", "/]", NodeShape.RECT),
    Triple("[\\", "\\]", NodeShape.RECT),
    Triple("[/", "\\]", NodeShape.RECT),
    Triple("[", "]", NodeShape.RECT),
    Triple("(", ")", NodeShape.ROUND),
    Triple("{", "}", NodeShape.DIAMOND),
    Triple(">", "]", NodeShape.RECT),
)

internal fun translateChars(text: String, from: String, to: String): String? {
    val sb = StringBuilder()
    for (ch in text) {
        if (ch == ' ') continue
        val idx = from.indexOf(ch)
        if (idx < 0) return null
        sb.append(to[idx])
    }
    return sb.toString()
}

private fun parseMermaidChart(source: String): MermaidChart? {
    val lines = source.lines()
        .map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("%%") }
    val firstLine = lines.firstOrNull() ?: return null
    val header = graphHeaderPattern.find(firstLine) ?: return null
    val direction = header.groupValues[2].uppercase().ifEmpty { "TD" }
    val nodes = linkedMapOf<String, MermaidNode>()
    val edges = mutableListOf<MermaidEdge>()

    for (line in lines.drop(1)) {
        for (statement in line.split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            if (statement.substringBefore(' ').lowercase() in setOf(
                    "classdef", "class", "style", "linkstyle",
                    "click", "subgraph", "end", "direction",
                )
            ) continue

            val current = parseNodeGroup(nodes, statement, 0) ?: continue
            var currentNodes = current.first
            var position = current.second

            while (position < statement.length) {
                val substring = statement.substring(position)
                val edgeMatch = edgePattern.find(substring)
                val labelMatch = if (edgeMatch == null) edgeLabelPattern.find(substring) else null
                val operator: String
                val label: String?
                val advanceLength: Int
                if (edgeMatch != null) {
                    operator = edgeMatch.groupValues[1] + edgeMatch.groupValues[3]
                    label = edgeMatch.groupValues[2].trim()
                    advanceLength = edgeMatch.value.length
                } else if (labelMatch != null) {
                    operator = labelMatch.groupValues[1]
                    label = labelMatch.groupValues[2].trim().takeIf { it.isNotEmpty() }
                    advanceLength = labelMatch.value.length
                } else {
                    break
                }
                val next = parseNodeGroup(nodes, statement, position + advanceLength) ?: break
                val nextNodes = next.first
                position = next.second
                val arrow = operator.endsWith(">")
                currentNodes.forEach { from ->
                    nextNodes.forEach { to ->
                        edges.add(
                            MermaidEdge(
                                from.id,
                                to.id,
                                label?.removeSurrounding("\""),
                                arrow,
                                '.' in operator,
                                '=' in operator,
                            ),
                        )
                    }
                }
                currentNodes = nextNodes
            }
        }
    }
    if (nodes.isEmpty() || nodes.size > 150) return null
    return MermaidChart(
        direction == "TD" || direction == "TB" || direction == "BT",
        direction == "BT" || direction == "RL",
        nodes.values.toList(),
        edges,
    )
}

private fun parseNodeGroup(
    nodes: LinkedHashMap<String, MermaidNode>,
    value: String,
    start: Int,
): Pair<List<MermaidNode>, Int>? {
    val nodeList = mutableListOf<MermaidNode>()
    val parsed = parseNode(nodes, value, start) ?: return null
    val node = parsed.first
    var position = parsed.second
    nodeList.add(node)
    // Nodes joined with '&' share the same edges.
    while (true) {
        var separator = position
        while (separator < value.length && value[separator] == ' ') separator++
        if (separator >= value.length || value[separator] != '&') break
        val next = parseNode(nodes, value, separator + 1) ?: break
        nodeList.add(next.first)
        position = next.second
    }
    return nodeList to position
}

private fun parseNode(
    nodes: LinkedHashMap<String, MermaidNode>,
    value: String,
    start: Int,
): Pair<MermaidNode, Int>? {
    var index = start
    while (index < value.length && value[index] == ' ') index++
    val remaining = value.substring(index)
    val match = nodeIdPattern.find(remaining) ?: return null
    val id = match.value
    index += id.length
    var label: String? = null
    var shape = NodeShape.RECT

    for ((open, close, nodeShape) in shapeList) {
        if (value.startsWith(open, index)) {
            val end = value.indexOf(close, index + open.length)
            if (end >= 0) {
                label = value.substring(index + open.length, end)
                    .trim()
                    .removeSurrounding("\"")
                    .replace("<br>", "\n")
                    .replace("<br/>", "\n")
                    .replace("<br />", "\n")
                index = end + close.length
                shape = nodeShape
                break
            }
        }
    }
    // Skip a ":::className" suffix.
    if (value.startsWith(":::", index)) {
        index += 3
        while (index < value.length && (value[index].isLetterOrDigit() || value[index] == '_' || value[index] == '-' && value.getOrElse(index + 1) { ' ' } !in "-.>")) {
            index++
        }
    }
    val node = nodes.getOrPut(id) { MermaidNode(id, label ?: id, shape) }
    if (label != null) {
        node.label = label
        node.shape = shape
    }
    return node to index
}

// ---------------------------------------------------------------------------
// Markdown table and inline math parsing
// ---------------------------------------------------------------------------

fun splitTableRow(line: String): List<String> {
    var row = line.trim()
    if (row.startsWith("|")) row = row.substring(1)
    if (row.endsWith("|") && !row.endsWith("\\|")) row = row.dropLast(1)
    val cells = ArrayList<String>()
    val current = StringBuilder()
    var i = 0
    while (i < row.length) {
        val ch = row[i]
        if (ch == '\\' && i + 1 < row.length && row[i + 1] == '|') {
            current.append('|')
            i++
        } else if (ch == '|') {
            cells.add(current.toString().trim())
            current.clear()
        } else {
            current.append(ch)
        }
        i++
    }
    cells.add(current.toString().trim())
    return cells
}

fun parseTableAlignments(separator: String): List<ColumnAlignment> {
    return splitTableRow(separator).map { cell ->
        val startColon = cell.startsWith(":")
        val endColon = cell.endsWith(":")
        if (startColon && endColon) {
            ColumnAlignment.CENTER
        } else if (endColon) {
            ColumnAlignment.END
        } else {
            ColumnAlignment.START
        }
    }
}

fun isTableHeader(header: String, separator: String): Boolean {
    return '|' in header && '-' in separator && tableSeparatorPattern.matches(separator) &&
        splitTableRow(header).size == splitTableRow(separator).size
}

/** Returns the index of the `$` closing the inline math that opens at [from], or null. */
fun findInlineMathEnd(text: String, from: Int): Int? {
    if (text[from] == '$') {
        var i = from + 1
        if (i < text.length && text[i] != '$' && !text[i].isWhitespace()) {
            while (i < text.length) {
                val ch = text[i]
                if (ch == '\\') {
                    i += 2
                    continue
                }
                if (ch == '$') {
                    if (text[i - 1].isWhitespace()) return null
                    if (i + 1 < text.length && text[i + 1].isDigit()) return null
                    return i
                }
                i++
            }
        }
    }
    return null
}

internal fun normalizeLatex(latex: String): String {
    return try {
        TexConverter(latex.trim()).readGroup(null)
    } catch (e: Throwable) {
        latex
    }
        .replace(Regex("""[ \t]{3,}"""), "  ")
        .trim()
}

// ---------------------------------------------------------------------------
// Composables
// ---------------------------------------------------------------------------

@Composable
fun MathBlockView(latex: String) {
    val normalized = remember(latex) { normalizeLatex(latex) }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = Spacing.extraSmall)
            .background(MaterialTheme.colorScheme.surfaceContainerLow, RoundedCornerShape(12.dp))
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = Spacing.large, vertical = Spacing.medium),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = normalized,
            modifier = Modifier.semantics { contentDescription = latex },
            textAlign = TextAlign.Center,
            softWrap = false,
            style = defaultTextStyle.copy(color = MaterialTheme.colorScheme.onSurface, fontSize = 19.sp),
        )
    }
}

@Composable
fun MermaidBlockView(source: String) {
    val chart = remember(source) {
        try {
            parseMermaidChart(source)
        } catch (e: Throwable) {
            null
        }
    } ?: return MermaidSourceFallback(source)

    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val colors = MaterialTheme.colorScheme
    val nodeTextStyle = MaterialTheme.typography.bodySmall.copy(
        color = colors.onPrimaryContainer,
        textAlign = TextAlign.Center,
    )
    val edgeTextStyle = MaterialTheme.typography.labelSmall.copy(color = colors.onSurfaceVariant)
    val (placedNodes, chartSize) = remember(chart, nodeTextStyle, density) {
        val horizontalPadding = with(density) { 14.dp.toPx() }
        val verticalPadding = with(density) { 9.dp.toPx() }
        val maxLabelWidth = with(density) { 150.dp.toPx().toInt() }
        val nodes = chart.nodes.associate { node ->
            val layout = textMeasurer.measure(
                text = node.label,
                style = nodeTextStyle,
                constraints = Constraints(maxWidth = maxLabelWidth),
            )
            var width = max(
                layout.size.width + horizontalPadding * 2f,
                with(density) { 56.dp.toPx() },
            )
            var height = layout.size.height + verticalPadding * 2f
            when (node.shape) {
                NodeShape.DIAMOND -> {
                    width *= 1.5f
                    height *= 1.7f
                }
                NodeShape.CIRCLE -> {
                    val side = max(width, height)
                    width = side
                    height = side
                }
                NodeShape.HEXAGON -> width += horizontalPadding
                else -> Unit
            }
            node.id to PlacedNode(node, layout, Rect(0f, 0f, width, height))
        }
        nodes to layoutNodes(
            chart,
            nodes,
            with(density) { 52.dp.toPx() },
            with(density) { 22.dp.toPx() },
            with(density) { 8.dp.toPx() },
        )
    }
    val width = with(density) { chartSize.width.toDp() }
    val height = with(density) { chartSize.height.toDp() }
    val edgeColor = colors.onSurfaceVariant
    val nodeFill = colors.primaryContainer
    val nodeStroke = colors.primary
    val labelBackground = colors.surfaceContainerLow
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = Spacing.extraSmall)
            .background(colors.surfaceContainerLow, RoundedCornerShape(12.dp))
            .horizontalScroll(rememberScrollState())
            .padding(Spacing.small),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(
            modifier = Modifier
                .size(width, height)
                .semantics { contentDescription = chart.nodes.joinToString(", ") { it.label } },
        ) {
            drawMermaidChart(
                chart = chart,
                placed = placedNodes,
                textMeasurer = textMeasurer,
                edgeColor = edgeColor,
                nodeFill = nodeFill,
                nodeStroke = nodeStroke,
                edgeTextStyle = edgeTextStyle,
                labelBackground = labelBackground,
            )
        }
    }
}

@Composable
private fun MermaidSourceFallback(source: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = Spacing.extraSmall)
            .background(MaterialTheme.colorScheme.surfaceContainerHighest, RoundedCornerShape(10.dp))
            .padding(Spacing.medium),
    ) {
        Text(
            "Mermaid",
            modifier = Modifier.padding(bottom = Spacing.extraSmall),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium,
        )
        Text(
            source,
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            softWrap = false,
            style = MaterialTheme.typography.bodySmall.copy(fontFamily = CodeFontFamily),
        )
    }
}

@Composable
fun MarkdownTable(
    headers: List<String>,
    alignments: List<ColumnAlignment>,
    rows: List<List<String>>,
) {
    val colWidths = remember(headers, rows) {
        headers.indices.map { col ->
            val maxChars = (listOf(headers) + rows).maxOf { it.getOrNull(col)?.length ?: 0 }
            (maxChars * 8 + 24).coerceIn(64, 280).dp
        }
    }
    val dividerColor = MaterialTheme.colorScheme.outlineVariant
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier = Modifier
            .padding(vertical = Spacing.extraSmall)
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceContainerLow, shape)
            .horizontalScroll(rememberScrollState()),
    ) {
        Column {
            TableRowView(headers, alignments, colWidths, isHeader = true)
            rows.forEachIndexed { index, row ->
                HorizontalDivider(
                    modifier = Modifier.width(colWidths.fold(0.dp) { total, width -> total + width }),
                    color = dividerColor,
                )
                val cells = List(headers.size) { row.getOrNull(it) ?: "" }
                TableRowView(cells, alignments, colWidths, isHeader = false, isAlternate = index % 2 == 1)
            }
        }
    }
}

@Composable
private fun TableRowView(
    cells: List<String>,
    alignments: List<ColumnAlignment>,
    widths: List<Dp>,
    isHeader: Boolean,
    isAlternate: Boolean = false,
) {
    val bg = when {
        isHeader -> MaterialTheme.colorScheme.secondaryContainer
        isAlternate -> MaterialTheme.colorScheme.surfaceContainer
        else -> Color.Transparent
    }
    Row(
        Modifier
            .height(IntrinsicSize.Min)
            .background(bg),
    ) {
        cells.forEachIndexed { index, cell ->
            val width = widths.getOrElse(index) { 120.dp }
            Box(
                modifier = Modifier
                    .width(width)
                    .fillMaxHeight()
                    .padding(horizontal = Spacing.medium, vertical = Spacing.small),
                contentAlignment = Alignment.CenterStart,
            ) {
                val text = rememberInlineMarkdown(cell)
                val style = if (isHeader) {
                    MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold)
                } else {
                    MaterialTheme.typography.bodyMedium
                }
                val color = if (isHeader) {
                    MaterialTheme.colorScheme.onSecondaryContainer
                } else {
                    MaterialTheme.colorScheme.onSurface
                }
                Text(
                    text = text,
                    modifier = Modifier.fillMaxWidth(),
                    color = color,
                    textAlign = when (alignments.getOrElse(index) { ColumnAlignment.START }) {
                        ColumnAlignment.START -> TextAlign.Start
                        ColumnAlignment.CENTER -> TextAlign.Center
                        ColumnAlignment.END -> TextAlign.End
                    },
                    style = style,
                )
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Mermaid layout & drawing
// ---------------------------------------------------------------------------

private fun layoutNodes(
    chart: MermaidChart,
    placed: Map<String, PlacedNode>,
    layerGap: Float,
    nodeGap: Float,
    margin: Float,
): Size {
    val ids = chart.nodes.map { it.id }
    val order = ids.withIndex().associate { it.value to it.index }
    val children = ids.associateWith { mutableListOf<String>() }
    val acyclicEdges = mutableListOf<Pair<String, String>>()
    val state = HashMap<String, Int>()
    val outgoing = chart.edges
        .filter { it.from != it.to }
        .groupBy({ it.from }, { it.to })

    // Iterative depth-first search (1 = on the stack, 2 = finished) that keeps every edge not closing a cycle.
    fun collectAcyclicEdges(root: String) {
        val stack = ArrayDeque<Pair<String, Iterator<String>>>()
        state[root] = 1
        stack.addLast(root to (outgoing[root] ?: emptyList()).iterator())
        while (stack.isNotEmpty()) {
            val (from, iterator) = stack.last()
            if (iterator.hasNext()) {
                val next = iterator.next()
                when (state[next]) {
                    null -> {
                        acyclicEdges.add(from to next)
                        state[next] = 1
                        stack.addLast(next to (outgoing[next] ?: emptyList()).iterator())
                    }
                    2 -> acyclicEdges.add(from to next)
                    else -> Unit // back edge: skipped so the graph stays acyclic
                }
            } else {
                state[from] = 2
                stack.removeLast()
            }
        }
    }

    for (id in ids) {
        if (state[id] == null) collectAcyclicEdges(id)
    }
    acyclicEdges.forEach { (from, to) -> children[from]?.add(to) }

    // Longest-path layering over the acyclic edges.
    val ranks = HashMap<String, Int>()
    ids.forEach { ranks[it] = 0 }
    repeat(ids.size) {
        acyclicEdges.forEach { (from, to) ->
            val nextRank = (ranks[from] ?: 0) + 1
            if (nextRank > (ranks[to] ?: 0)) {
                ranks[to] = nextRank
            }
        }
    }
    val maxRank = ranks.values.maxOrNull() ?: 0
    val layers = (0..maxRank).map { level ->
        ids.filter { ranks[it] == level }.toMutableList()
    }
    val parents = acyclicEdges.groupBy({ it.second }, { it.first })

    // Two sweeps ordering each layer by the mean position of its parents in the layer above.
    repeat(2) {
        for (level in 1 until layers.size) {
            val previous = layers[level - 1].withIndex().associate { it.value to it.index.toFloat() }
            val layer = layers[level]
            if (layer.size > 1) {
                fun barycenter(id: String): Float {
                    val positions = (parents[id] ?: emptyList()).mapNotNull { previous[it] }
                    return if (positions.isEmpty()) order[id]!! + 1000f else positions.average().toFloat()
                }
                layer.sortWith(compareBy<String> { barycenter(it) })
            }
        }
    }

    val vertical = chart.topToBottom
    val mainExtents = layers.map { layer ->
        layer.sumOf { id ->
            val rect = placed[id]!!.rect
            if (vertical) (rect.right - rect.left).toDouble() else (rect.bottom - rect.top).toDouble()
        }.toFloat() + (layer.size - 1).coerceAtLeast(0) * nodeGap
    }
    val crossExtents = layers.map { layer ->
        layer.maxOfOrNull { id ->
            val rect = placed[id]!!.rect
            if (vertical) rect.bottom - rect.top else rect.right - rect.left
        } ?: 0f
    }
    val mainSize = mainExtents.maxOrNull() ?: 0f
    val totalCrossSize = crossExtents.sum() + (layers.size - 1).coerceAtLeast(0) * layerGap

    var cross = margin
    layers.forEachIndexed { layerIndex, layer ->
        var main = margin + (mainSize - mainExtents[layerIndex]) / 2f
        layer.forEach { id ->
            val node = placed[id]!!
            val width = node.rect.right - node.rect.left
            val height = node.rect.bottom - node.rect.top
            val nodeCross = if (vertical) height else width
            var crossPosition = cross + (crossExtents[layerIndex] - nodeCross) / 2f
            if (chart.reversed) {
                crossPosition = margin * 2f + totalCrossSize - crossPosition - nodeCross
            }
            node.rect = if (vertical) {
                Rect(main, crossPosition, main + width, crossPosition + height)
            } else {
                Rect(crossPosition, main, crossPosition + width, main + height)
            }
            main += (if (vertical) width else height) + nodeGap
        }
        cross += crossExtents[layerIndex] + layerGap
    }

    return if (vertical) {
        Size(mainSize + margin * 2f, totalCrossSize + margin * 2f)
    } else {
        Size(totalCrossSize + margin * 2f, mainSize + margin * 2f)
    }
}

private fun DrawScope.drawMermaidChart(
    chart: MermaidChart,
    placed: Map<String, PlacedNode>,
    textMeasurer: TextMeasurer,
    edgeColor: Color,
    nodeFill: Color,
    nodeStroke: Color,
    edgeTextStyle: TextStyle,
    labelBackground: Color,
) {
    val lineWidth = 1.5.dp.toPx()
    for (edge in chart.edges) {
        val fromRect = placed[edge.from]?.rect ?: continue
        val toRect = placed[edge.to]?.rect ?: continue
        if (edge.from == edge.to) continue
        val start = clipToRectEdge(fromRect, toRect.center)
        val end = clipToRectEdge(toRect, fromRect.center)
        drawLine(
            color = edgeColor,
            start = start,
            end = end,
            strokeWidth = if (edge.thick) lineWidth * 2f else lineWidth,
            pathEffect = if (edge.dotted) PathEffect.dashPathEffect(floatArrayOf(6f, 6f), 0f) else null,
        )
        if (edge.arrow) {
            drawArrowHead(end, atan2(end.y - start.y, end.x - start.x), edgeColor, 8.dp.toPx())
        }
        val label = edge.label?.takeIf { !it.isBlank() }
        if (label != null) {
            val layout = textMeasurer.measure(
                text = label,
                style = edgeTextStyle,
                constraints = Constraints(maxWidth = 120.dp.toPx().toInt()),
            )
            val midX = (start.x + end.x) / 2f
            val midY = (start.y + end.y) / 2f
            val labelPos = Offset(midX - layout.size.width / 2f, midY - layout.size.height / 2f)
            drawRoundRect(
                color = labelBackground,
                topLeft = labelPos - Offset(4.dp.toPx(), 2.dp.toPx()),
                size = Size(
                    layout.size.width + 8.dp.toPx(),
                    layout.size.height + 4.dp.toPx(),
                ),
                cornerRadius = CornerRadius(4.dp.toPx()),
            )
            drawText(layout, topLeft = labelPos)
        }
    }
    placed.values.forEach { node -> drawMermaidNode(node, nodeFill, nodeStroke, lineWidth) }
}

private fun DrawScope.drawMermaidNode(node: PlacedNode, fill: Color, stroke: Color, strokeWidth: Float) {
    val rect = node.rect
    val strokeStyle = Stroke(width = strokeWidth)
    when (node.node.shape) {
        NodeShape.DIAMOND, NodeShape.HEXAGON -> {
            val path = Path()
            if (node.node.shape == NodeShape.DIAMOND) {
                path.moveTo(rect.center.x, rect.top)
                path.lineTo(rect.right, rect.center.y)
                path.lineTo(rect.center.x, rect.bottom)
                path.lineTo(rect.left, rect.center.y)
            } else {
                val inset = (rect.bottom - rect.top) / 3f
                path.moveTo(rect.left + inset, rect.top)
                path.lineTo(rect.right - inset, rect.top)
                path.lineTo(rect.right, rect.center.y)
                path.lineTo(rect.right - inset, rect.bottom)
                path.lineTo(rect.left + inset, rect.bottom)
                path.lineTo(rect.left, rect.center.y)
            }
            path.close()
            drawPath(path, fill)
            drawPath(path, stroke, style = strokeStyle)
        }
        NodeShape.CIRCLE -> {
            drawCircle(fill, radius = (rect.right - rect.left) / 2f, center = rect.center)
            drawCircle(stroke, radius = (rect.right - rect.left) / 2f, center = rect.center, style = strokeStyle)
        }
        else -> {
            val cornerRadius = when (node.node.shape) {
                NodeShape.ROUND -> 12.dp.toPx()
                NodeShape.STADIUM -> (rect.bottom - rect.top) / 2f
                NodeShape.CYLINDER -> 10.dp.toPx()
                else -> 6.dp.toPx()
            }
            drawRoundRect(fill, rect.topLeft, rect.size, CornerRadius(cornerRadius))
            drawRoundRect(stroke, rect.topLeft, rect.size, CornerRadius(cornerRadius), style = strokeStyle)
            if (node.node.shape == NodeShape.SUBROUTINE) {
                val inset = 6.dp.toPx()
                drawLine(
                    stroke,
                    Offset(rect.left + inset, rect.top),
                    Offset(rect.left + inset, rect.bottom),
                    strokeWidth,
                )
                drawLine(
                    stroke,
                    Offset(rect.right - inset, rect.top),
                    Offset(rect.right - inset, rect.bottom),
                    strokeWidth,
                )
            }
        }
    }
    val layout = node.textLayout
    drawText(
        layout,
        topLeft = Offset(
            rect.center.x - layout.size.width / 2f,
            rect.center.y - layout.size.height / 2f,
        ),
    )
}

/** Point where the line from the centre of [rect] toward [toward] leaves the rectangle. */
private fun clipToRectEdge(rect: Rect, toward: Offset): Offset {
    val center = rect.center
    val dx = toward.x - center.x
    val dy = toward.y - center.y
    if (dx == 0f && dy == 0f) return center
    val ratio = min(
        if (dx == 0f) Float.MAX_VALUE else (rect.right - rect.left) / 2f / abs(dx),
        if (dy == 0f) Float.MAX_VALUE else (rect.bottom - rect.top) / 2f / abs(dy),
    )
    return Offset(center.x + dx * ratio, center.y + dy * ratio)
}

private fun DrawScope.drawArrowHead(tip: Offset, angle: Float, color: Color, length: Float) {
    val path = Path().apply {
        moveTo(tip.x, tip.y)
        lineTo(tip.x - cos(angle - 0.45f) * length, tip.y - sin(angle - 0.45f) * length)
        lineTo(tip.x - cos(angle + 0.45f) * length, tip.y - sin(angle + 0.45f) * length)
        close()
    }
    drawPath(path, color)
}
