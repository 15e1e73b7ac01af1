/*
 * Turns the cached data of a DrawingML chart part into one SVG document string. render picks the
 * plot area's first drawable chart type, reads each c:ser into a ChartSeries through readSeries
 * and the cache helpers, and lays out the title and legend, which narrow the plot rectangle. It
 * then hands that rectangle to drawPie, drawScatter or drawCategoryChart. Rectangles travel as
 * four-float arrays of left, top, right and bottom; axis rounds value ranges, and drawGrid draws
 * gridlines and tick labels from the result. Colours come from series or point fills, then theme
 * accents, and every coordinate, colour and label passes through n, hex, number and xml before it
 * is appended.
 */
package unnamed

import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * Draws a chart part (c:chartSpace) as one SVG of [width] x [height] px: its title, the first chart
 * type of the plot area (bar/column, line, area, pie, doughnut or scatter) with its series, value
 * axis gridlines and a legend. Returns null when the plot area holds no chart type it can draw.
 */
internal class SvgChartWriter(
    private val draw: ColorResolver,
    private val width: Float,
    private val height: Float,
    private val ids: IdSource,
    private val chartSpace: XNode,
    private val chart: XNode,
    private val plotArea: XNode,
) {
    /**
     * Entry order here does not decide the drawn type: render takes the first plot-area child, in
     * document order, whose name is any of these.
     */
    private val types = listOf("barChart", "bar3DChart", "lineChart", "line3DChart", "areaChart", "area3DChart",
        "pieChart", "pie3DChart", "doughnutChart", "scatterChart")
    /**
     * Used per accent slot only when the theme holds no colour for the matching accentN name.
     */
    private val fallback = intArrayOf(0x4472C4, 0xED7D31, 0xA5A5A5, 0xFFC000, 0x5B9BD5, 0x70AD47)

    /**
     * Title and legend must be handled before the plot rectangle is built, because they set its
     * top and right edges.
     */
    fun render(): String? {
        val typeNode = plotArea.elementChildren.firstOrNull { it.name in types } ?: return null
        val series = typeNode.findChildren("ser").mapIndexed { i, ser -> readSeries(ser, i) }
        // A chart whose series all have empty value caches yields null, just as an unsupported
        // chart type does.
        if (series.isEmpty() || series.all { it.values.isEmpty() }) return null
        val svg = StringBuilder(4096)
        svg.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"").append(n(width)).append("\" height=\"").append(n(height))
            .append("\" viewBox=\"0 0 ").append(n(width)).append(' ').append(n(height)).append("\" font-family=\"sans-serif\">")
        // The top margin is 8px; a title, with its 16px baseline at 22, pushes the plot's top down
        // to 34.
        var top = 8f
        title()?.let {
            svg.append(text(width / 2, 22f, it, 16f, "middle", "#404040"))
            top = 34f
        }
        // Pie and doughnut legends list the first series' categories, coloured per data point; all
        // other charts list one entry per series.
        val pie = typeNode.name.startsWith("pie") || typeNode.name == "doughnutChart"
        val legendEntries = if (pie) series.first().categories.mapIndexed { i, c -> c to pointColor(series.first(), i) }
        else series.mapIndexed { i, s -> s.name to seriesColor(s, i) }
        val legend = chart.findChild("legend") != null && legendEntries.isNotEmpty()
        // The legend column takes 28% of the width, capped at 140px: a width of 400 gives 112, so
        // right is 288; a width of 600 hits the cap, so right is 460.
        val right = if (legend) width - min(width * 0.28f, 140f) else width - 8f
        // Entries step 18px down from top + 10; any entry whose baseline would pass height - 4 is
        // dropped rather than wrapped.
        if (legend) legendEntries.forEachIndexed { i, (label, color) ->
            val y = top + 10f + i * 18f
            if (y < height - 4f) {
                svg.append("<rect x=\"").append(n(right + 8f)).append("\" y=\"").append(n(y - 9f)).append("\" width=\"10\" height=\"10\" fill=\"")
                    .append(hex(color)).append("\"/>")
                svg.append(text(right + 22f, y, label, 11f, "start", "#404040"))
            }
        }
        // The plot rectangle as left, top, right, bottom, with 8px margins on the other sides.
        val area = floatArrayOf(8f, top, right, height - 8f)
        when {
            // Only the first series is drawn for pie-like charts; the hole fraction is taken only
            // for doughnuts.
            pie -> drawPie(svg, series.first(), area, if (typeNode.name == "doughnutChart") holeSize(typeNode) else 0f)
            typeNode.name == "scatterChart" -> drawScatter(svg, series, area)
            else -> drawCategoryChart(svg, typeNode, series, area)
        }
        svg.append("</svg>")
        return svg.toString()
    }

    private fun title(): String? {
        // An autoTitleDeleted flag set to true suppresses the title even when a title element is
        // present.
        if (chart.findChild("autoTitleDeleted")?.getAttribute("val")?.let(::parseBoolean) == true) return null
        val t = chart.findChild("title") ?: return null
        val rich = t.findChild("tx")?.findChild("rich")
        // In rich text, runs join with no separator and paragraphs with a space; without rich
        // text, the first cached string of strRef is used, and a blank result means no title.
        val text = rich?.findChildren("p")?.joinToString(" ") { p -> p.findChildren("r").joinToString("") { it.findChild("t")?.getText().orEmpty() } }
            ?: t.findChild("tx")?.findChild("strRef")?.let { cachedStrings(it).firstOrNull() }
        return text?.takeIf { it.isNotBlank() }
    }

    private fun readSeries(ser: XNode, index: Int): ChartSeries {
        val tx = ser.findChild("tx")
        // The name is taken from the strRef cache first, then from literal text, and otherwise
        // falls back to a 1-based label such as "Series 2" for index 1.
        val name = tx?.findChild("strRef")?.let { cachedStrings(it).firstOrNull() } ?: tx?.findChild("v")?.getText() ?: "Series ${index + 1}"
        // Scatter series carry their x values in xVal, which then also serves as the category
        // list.
        val cat = ser.findChild("cat") ?: ser.findChild("xVal")
        val categories = cat?.let { c -> (c.findChild("strRef") ?: c.findChild("strLit") ?: c.findChild("numRef") ?: c.findChild("numLit"))?.let(::cachedStrings) }.orEmpty()
        val valNode = ser.findChild("val") ?: ser.findChild("yVal")
        val numbers = valNode?.let { it.findChild("numRef") ?: it.findChild("numLit") }
        val values = numbers?.let(::cachedNumbers).orEmpty()
        val xValues = ser.findChild("xVal")?.let { x -> (x.findChild("numRef") ?: x.findChild("numLit"))?.let(::cachedNumbers) }
        val spPr = ser.findChild("spPr")
        // Only solid fills are kept, as colour and alpha; other fill kinds leave fill null, so
        // seriesColor falls through to the line colour or an accent.
        val fill = findFillChild(spPr)?.let { f -> (toPaint(draw, f) as? Fill.SolidPaint)?.let { it.color to it.alpha } }
        val ln = spPr?.findChild("ln")
        // Per-point overrides are keyed by dPt idx; a dPt with no idx or no solid fill is skipped,
        // and a repeated idx keeps the later entry through toMap.
        val pointFills = ser.findChildren("dPt").mapNotNull { dPt ->
            val idx = dPt.findChild("idx")?.getIntAttribute("val") ?: return@mapNotNull null
            val paint = findFillChild(dPt.findChild("spPr"))?.let { toPaint(draw, it) } as? Fill.SolidPaint ?: return@mapNotNull null
            idx to (paint.color to paint.alpha)
        }.toMap()
        // The result is null when no symbol is given and false only for "none"; the drawers show
        // markers unless it is false.
        val marker = ser.findChild("marker")?.findChild("symbol")?.getAttribute("val")?.let { it != "none" }
        // This stays null unless at least one of the four flags is true, so a non-null value
        // always means something is labelled.
        val labels = ser.findChild("dLbls")?.let { d ->
            fun flag(tag: String) = d.findChild(tag)?.getAttribute("val")?.let(::parseBoolean) ?: false
            ChartLabels(flag("showVal"), flag("showPercent"), flag("showCatName"), flag("showSerName"))
                .takeIf { it.showValue || it.showPercent || it.showCategory || it.showSeries }
        }
        // The format code is looked up inside numCache first, then directly under the numRef or
        // numLit node.
        val formatCode = numbers?.findChild("numCache")?.findChild("formatCode")?.getText() ?: numbers?.findChild("formatCode")?.getText()
        return ChartSeries(name, categories, values, xValues, fill, ln?.let { parseStroke(draw, listOf(it), null) },
            ln?.findChild("noFill") != null, pointFills, marker, labels, formatCode)
    }

    /**
     * When there is no cache child, the ref node itself is searched, which fits literal nodes
     * whose pt children sit directly under them. A missing idx counts as 0 and a missing v as an
     * empty string.
     */
    private fun cachedPoints(ref: XNode): List<Pair<Int, String>> {
        val cache = ref.findChild("strCache") ?: ref.findChild("numCache") ?: ref
        return cache.findChildren("pt").map { (it.getIntAttribute("idx") ?: 0) to (it.findChild("v")?.getText() ?: "") }
    }

    private fun cachedStrings(ref: XNode): List<String> {
        val points = cachedPoints(ref)
        // The length is the larger of ptCount and the highest idx + 1, so sparse caches leave
        // empty gaps: ptCount 3 with points at idx 0 and 2 gives [a, "", c].
        val count = max((ref.findChild("strCache") ?: ref.findChild("numCache") ?: ref).findChild("ptCount")?.getIntAttribute("val") ?: 0,
            (points.maxOfOrNull { it.first } ?: -1) + 1)
        // The list is capped at 10,000 entries; points with a higher idx are dropped by the
        // indices check.
        val out = MutableList(count.coerceAtMost(10_000)) { "" }
        for ((i, v) in points) if (i in out.indices) out[i] = v
        return out
    }

    /**
     * Empty or unparseable entries become 0.0, so gaps plot as zero.
     */
    private fun cachedNumbers(ref: XNode): List<Double> = cachedStrings(ref).map { it.trim().toDoubleOrNull() ?: 0.0 }

    /**
     * Precedence: a solid series fill, then the line colour unless the line is noFill, then the
     * accent for the series index.
     */
    private fun seriesColor(s: ChartSeries, index: Int): Int =
        s.fill?.first ?: s.line?.takeIf { !s.noLine }?.color ?: accent(index)

    /**
     * A point without an override takes the accent for its point index, not its series colour, so
     * pie slices cycle through the accents.
     */
    private fun pointColor(s: ChartSeries, index: Int): Int = s.pointFills[index]?.first ?: accent(index)

    /** Theme accent colours in turn, darkened on each further round. */
    private fun accent(index: Int): Int {
        // Index 7 gives accent2 in round 1, scaled by 0.75; from round 3 onward the factor stops
        // at its 0.4 floor.
        val base = draw.theme.base.getColor("accent${index % 6 + 1}") ?: fallback[index % 6]
        val round = index / 6
        return if (round == 0) base else ColorParser.scaleRgb(base, max(0.4f, 1f - 0.25f * round))
    }

    /**
     * The holeSize percentage defaults to 50 and is clamped to 10..90, then read as a fraction of
     * the radius.
     */
    private fun holeSize(node: XNode): Float = ((node.findChild("holeSize")?.getIntAttribute("val") ?: 50).coerceIn(10, 90)) / 100f

    private fun drawPie(svg: StringBuilder, s: ChartSeries, area: FloatArray, hole: Float) {
        // Magnitudes are summed, so negative values become slices of their absolute size; if every
        // value is zero, nothing is drawn.
        val total = s.values.sumOf { abs(it) }
        if (total <= 0.0) return
        val cx = (area[0] + area[2]) / 2
        val cy = (area[1] + area[3]) / 2
        // The radius is half the shorter side less 4px, and never under 4px.
        val r = max(4f, min(area[2] - area[0], area[3] - area[1]) / 2 - 4f)
        // Drawing starts at 12 o'clock and, with SVG's downward y axis, adding angle sweeps
        // clockwise.
        var angle = -Math.PI / 2
        s.values.forEachIndexed { i, v ->
            val sweep = abs(v) / total * 2 * Math.PI
            if (sweep <= 0.0) return@forEachIndexed
            val color = hex(pointColor(s, i))
            // A slice of the whole circle cannot be an arc, because its start and end points
            // coincide, so a plain circle is drawn instead.
            if (sweep >= 2 * Math.PI - 1e-6) {
                svg.append("<circle cx=\"").append(n(cx)).append("\" cy=\"").append(n(cy)).append("\" r=\"").append(n(r)).append("\" fill=\"").append(color).append("\"/>")
            } else {
                val x1 = cx + r * cos(angle).toFloat(); val y1 = cy + r * sin(angle).toFloat()
                val x2 = cx + r * cos(angle + sweep).toFloat(); val y2 = cy + r * sin(angle + sweep).toFloat()
                // The large-arc flag is 1 when the slice exceeds half a turn; the sweep flag is
                // always 1, which draws clockwise.
                svg.append("<path d=\"M").append(n(cx)).append(' ').append(n(cy)).append("L").append(n(x1)).append(' ').append(n(y1))
                    .append("A").append(n(r)).append(' ').append(n(r)).append(" 0 ").append(if (sweep > Math.PI) 1 else 0).append(" 1 ")
                    .append(n(x2)).append(' ').append(n(y2)).append("Z\" fill=\"").append(color).append("\" stroke=\"#fff\" stroke-width=\"1\"/>")
            }
            s.labels?.let { l ->
                val mid = angle + sweep / 2
                // Labels sit mid-ring on a doughnut (hole 0.5 gives 0.75r) and at 0.65r on a pie.
                val lr = if (hole > 0f) r * (1 + hole) / 2 else r * 0.65f
                val label = buildList {
                    if (l.showCategory) add(s.categories.getOrElse(i) { "" })
                    if (l.showValue) add(number(v, s.formatCode))
                    // The share uses absolute values: 30 of a total of 120 prints "25%".
                    if (l.showPercent) add(String.format(Locale.ROOT, "%.0f%%", abs(v) / total * 100))
                }.filter { it.isNotEmpty() }.joinToString(" ")
                if (label.isNotEmpty()) svg.append(text(cx + lr * cos(mid).toFloat(), cy + lr * sin(mid).toFloat() + 4f, label, 11f, "middle", "#fff"))
            }
            angle += sweep
        }
        // The hole is painted after all slices so that the white circle covers their inner ends.
        if (hole > 0f) {
            svg.append("<circle cx=\"").append(n(cx)).append("\" cy=\"").append(n(cy)).append("\" r=\"").append(n(r * hole)).append("\" fill=\"#fff\"/>")
        }
    }

    /** Rounded axis bounds and step covering [lo]..[hi], about five steps. */
    private fun axis(lo: Double, hi: Double): Triple<Double, Double, Double> {
        // The range always includes zero, so bars and areas rise from a zero baseline.
        var a = min(0.0, lo)
        var b = max(0.0, hi)
        // A zero-width range is widened to one unit so the division below stays finite.
        if (b - a < 1e-9) b = a + 1.0
        val raw = (b - a) / 5
        // For 0..87: raw is 17.4 and mag is 10, the first candidate step of at least 17.4 is 20,
        // and b rounds up to 100, giving (0, 100, 20).
        val mag = 10.0.pow(floor(log10(raw)))
        val step = listOf(1.0, 2.0, 2.5, 5.0, 10.0).map { it * mag }.first { it >= raw }
        a = floor(a / step) * step
        b = kotlin.math.ceil(b / step) * step
        return Triple(a, b, step)
    }

    private fun drawGrid(svg: StringBuilder, area: FloatArray, lo: Double, hi: Double, step: Double, horizontal: Boolean, format: String?) {
        var v = lo
        // The half-step slack stops floating-point drift from skipping the tick at hi.
        while (v <= hi + step / 2) {
            // t runs from 0 at lo to 1 at hi; for a vertical value axis it is measured upward from
            // the bottom edge.
            val t = ((v - lo) / (hi - lo)).toFloat()
            if (horizontal) {
                val y = area[3] - t * (area[3] - area[1])
                svg.append("<line x1=\"").append(n(area[0])).append("\" y1=\"").append(n(y)).append("\" x2=\"").append(n(area[2]))
                    .append("\" y2=\"").append(n(y)).append("\" stroke=\"#d9d9d9\" stroke-width=\"1\"/>")
                svg.append(text(area[0] - 4f, y + 4f, number(v, format), 10f, "end", "#595959"))
            } else {
                val x = area[0] + t * (area[2] - area[0])
                svg.append("<line x1=\"").append(n(x)).append("\" y1=\"").append(n(area[1])).append("\" x2=\"").append(n(x))
                    .append("\" y2=\"").append(n(area[3])).append("\" stroke=\"#d9d9d9\" stroke-width=\"1\"/>")
                svg.append(text(x, area[3] + 14f, number(v, format), 10f, "middle", "#595959"))
            }
            v += step
        }
    }

    private fun drawCategoryChart(svg: StringBuilder, node: XNode, series: List<ChartSeries>, outer: FloatArray) {
        val bar = node.name.startsWith("bar")
        // barDir "bar" makes bars horizontal, so values run along x and the gridlines become
        // vertical, hence the !horizontal passed to drawGrid.
        val horizontal = bar && node.findChild("barDir")?.getAttribute("val") == "bar"
        val grouping = node.findChild("grouping")?.getAttribute("val") ?: "clustered"
        val stacked = grouping == "stacked" || grouping == "percentStacked"
        val percent = grouping == "percentStacked"
        // The longest series sets the category count; shorter series read their missing values as
        // 0.
        val count = series.maxOf { it.values.size }
        if (count == 0) return
        // Labels come from the first series that has any; otherwise the categories are numbered
        // from 1.
        val categories = series.firstOrNull { it.categories.isNotEmpty() }?.categories ?: List(count) { (it + 1).toString() }
        fun total(i: Int) = series.sumOf { abs(it.values.getOrElse(i) { 0.0 }) }
        // percentStacked converts each value to its share of the category's absolute total: 30 and
        // 10 become 75 and 25, and a zero total gives 0.
        fun shown(s: Int, i: Int): Double = series[s].values.getOrElse(i) { 0.0 }.let { if (percent) { val t = total(i); if (t == 0.0) 0.0 else it / t * 100 } else it }
        // Stacked bounds are per-category sums; otherwise every raw value counts.
        val bounds = if (stacked) (0 until count).map { i -> (0 until series.size).sumOf { s -> shown(s, i) } } else series.flatMap { it.values }
        val (lo, hi, step) = axis(bounds.minOrNull() ?: 0.0, bounds.maxOrNull() ?: 1.0)
        // The inner plot leaves 40px on the left for value labels and 20px at the bottom for
        // category labels; if it is too small, only the title and legend remain.
        val area = floatArrayOf(outer[0] + 40f, outer[1] + 4f, outer[2] - 4f, outer[3] - 20f)
        if (area[2] - area[0] < 8f || area[3] - area[1] < 8f) return
        val format = if (percent) null else series.first().formatCode
        drawGrid(svg, area, lo, hi, step, !horizontal, format)
        val slots = count.toFloat()
        val span = if (horizontal) area[3] - area[1] else area[2] - area[0]
        val slot = span / slots
        fun pos(v: Double): Float {
            val t = ((v - lo) / (hi - lo)).toFloat()
            return if (horizontal) area[0] + t * (area[2] - area[0]) else area[3] - t * (area[3] - area[1])
        }
        for (i in 0 until count) {
            val c = (if (horizontal) area[1] else area[0]) + slot * (i + 0.5f)
            val label = categories.getOrElse(i) { "" }
            if (horizontal) svg.append(text(area[0] - 4f, c + 4f, label, 10f, "end", "#595959"))
            else svg.append(text(c, area[3] + 14f, label, 10f, "middle", "#595959"))
        }
        if (bar) {
            // gapWidth is a percentage of the bar group's width, defaulting to 150 and clamped to
            // 0..500. With a slot of 100 and two clustered series, the group is 40, each bar is
            // 20, and the group is inset by 30.
            val gap = (node.findChild("gapWidth")?.getIntAttribute("val") ?: 150).coerceIn(0, 500) / 100f
            val groupWidth = slot / (1f + gap)
            val barWidth = if (stacked) groupWidth else groupWidth / series.size
            // Holds the running top of each category's stack across series, so series order sets
            // the stacking order.
            val base = DoubleArray(count)
            series.forEachIndexed { s, ser ->
                for (i in 0 until count) {
                    val v = shown(s, i)
                    val from = if (stacked) base[i] else 0.0
                    val to = from + v
                    if (stacked) base[i] = to
                    val start = (if (horizontal) area[1] else area[0]) + slot * i + (slot - groupWidth) / 2 + if (stacked) 0f else barWidth * s
                    // Because rect takes the smaller coordinate and the absolute size, negative
                    // values extend below or left of the baseline.
                    val a = pos(from); val b = pos(to)
                    val color = hex(ser.pointFills[i]?.first ?: seriesColor(ser, s))
                    if (horizontal) rect(svg, min(a, b), start, abs(b - a), barWidth, color)
                    else rect(svg, start, min(a, b), barWidth, abs(b - a), color)
                    if (ser.labels?.showValue == true) {
                        // Labels print the raw value even in a percent-stacked chart.
                        if (horizontal) svg.append(text(max(a, b) + 3f, start + barWidth / 2 + 4f, number(ser.values.getOrElse(i) { 0.0 }, ser.formatCode), 10f, "start", "#404040"))
                        else svg.append(text(start + barWidth / 2, min(a, b) - 3f, number(ser.values.getOrElse(i) { 0.0 }, ser.formatCode), 10f, "middle", "#404040"))
                    }
                }
            }
        } else {
            val isArea = node.name.startsWith("area")
            val base = DoubleArray(count)
            series.forEachIndexed { s, ser ->
                val points = (0 until min(count, ser.values.size)).map { i ->
                    val v = shown(s, i) + if (stacked) base[i] else 0.0
                    (area[0] + slot * (i + 0.5f)) to pos(v)
                }
                // The lower edge of an area is the stack base when stacked, and otherwise zero
                // clamped into the axis range.
                val previous = (0 until min(count, ser.values.size)).map { i -> pos(if (stacked) base[i] else lo.coerceAtLeast(0.0).coerceAtMost(hi)) }
                // The base grows only after previous has been read, so the next series stacks on
                // this one.
                if (stacked) for (i in points.indices) base[i] += shown(s, i)
                if (points.isEmpty()) return@forEachIndexed
                val color = hex(seriesColor(ser, s))
                val d = points.joinToString("L", prefix = "M") { "${n(it.first)} ${n(it.second)}" }
                if (isArea) {
                    // The outline runs forward along the points, then back along the lower edge in
                    // reverse order, closing one polygon.
                    val back = points.indices.reversed().joinToString("L", prefix = "L") { "${n(points[it].first)} ${n(previous[it])}" }
                    svg.append("<path d=\"").append(d).append(back).append("Z\" fill=\"").append(color).append("\" fill-opacity=\"0.85\"/>")
                } else if (!ser.noLine) {
                    // A series without a width of its own is drawn 2.25 wide.
                    val width = ser.line?.width ?: 2.25f
                    svg.append("<path d=\"").append(d).append("\" fill=\"none\" stroke=\"").append(color).append("\" stroke-width=\"")
                        .append(n(width)).append("\" stroke-linejoin=\"round\"/>")
                }
                if (!isArea && ser.marker != false) for (p in points) {
                    svg.append("<circle cx=\"").append(n(p.first)).append("\" cy=\"").append(n(p.second)).append("\" r=\"3\" fill=\"").append(color).append("\"/>")
                }
            }
        }
        // The category axis line is appended last, so it lies over the bars along the bottom edge.
        svg.append("<line x1=\"").append(n(area[0])).append("\" y1=\"").append(n(area[3])).append("\" x2=\"").append(n(area[2]))
            .append("\" y2=\"").append(n(area[3])).append("\" stroke=\"#bfbfbf\" stroke-width=\"1\"/>")
    }

    private fun drawScatter(svg: StringBuilder, series: List<ChartSeries>, outer: FloatArray) {
        // A series without xVal is placed at x positions 1, 2, 3 and so on.
        val xs = series.flatMap { s -> s.xValues ?: s.values.indices.map { (it + 1).toDouble() } }
        val ys = series.flatMap { it.values }
        if (xs.isEmpty() || ys.isEmpty()) return
        val (xlo, xhi, xstep) = axis(xs.min(), xs.max())
        val (ylo, yhi, ystep) = axis(ys.min(), ys.max())
        val area = floatArrayOf(outer[0] + 40f, outer[1] + 4f, outer[2] - 4f, outer[3] - 20f)
        if (area[2] - area[0] < 8f || area[3] - area[1] < 8f) return
        drawGrid(svg, area, ylo, yhi, ystep, true, series.first().formatCode)
        drawGrid(svg, area, xlo, xhi, xstep, false, null)
        series.forEachIndexed { s, ser ->
            val color = hex(seriesColor(ser, s))
            val x = ser.xValues ?: ser.values.indices.map { (it + 1).toDouble() }
            // Values beyond the length of the x list are skipped.
            val points = ser.values.indices.filter { it < x.size }.map { i ->
                (area[0] + ((x[i] - xlo) / (xhi - xlo)).toFloat() * (area[2] - area[0])) to (area[3] - ((ser.values[i] - ylo) / (yhi - ylo)).toFloat() * (area[3] - area[1]))
            }
            // A connecting line appears only for a series with a visible ln element and at least
            // two points; other series show markers alone.
            if (ser.line != null && !ser.noLine && points.size > 1) {
                svg.append("<path d=\"").append(points.joinToString("L", prefix = "M") { "${n(it.first)} ${n(it.second)}" })
                    .append("\" fill=\"none\" stroke=\"").append(color).append("\" stroke-width=\"").append(n(ser.line.width)).append("\"/>")
            }
            if (ser.marker != false) for (p in points) {
                svg.append("<circle cx=\"").append(n(p.first)).append("\" cy=\"").append(n(p.second)).append("\" r=\"3.5\" fill=\"").append(color).append("\"/>")
            }
        }
    }

    private fun rect(svg: StringBuilder, x: Float, y: Float, w: Float, h: Float, color: String) {
        svg.append("<rect x=\"").append(n(x)).append("\" y=\"").append(n(y)).append("\" width=\"").append(n(max(w, 0f)))
            .append("\" height=\"").append(n(max(h, 0f))).append("\" fill=\"").append(color).append("\"/>")
    }

    private fun text(x: Float, y: Float, value: String, size: Float, anchor: String, color: String): String =
        "<text x=\"${n(x)}\" y=\"${n(y)}\" font-size=\"${n(size)}\" text-anchor=\"$anchor\" fill=\"$color\">${xml(value)}</text>"

    /** A value as the series' number format suggests: percent formats and decimals kept short. */
    private fun number(v: Double, format: String?): String = when {
        // Percent formats scale by 100: 0.256 prints as "26%".
        format?.contains('%') == true -> String.format(Locale.ROOT, "%.0f%%", v * 100)
        // Whole numbers print without decimals; other values get two decimals with trailing zeros
        // trimmed, so 3.10 prints as "3.1".
        v == floor(v) && abs(v) < 1e15 -> v.toLong().toString()
        else -> String.format(Locale.ROOT, "%.2f", v).trimEnd('0').trimEnd('.')
    }

    /**
     * One decimal with ".0" dropped; Locale.ROOT keeps a dot as the decimal separator whatever the
     * device locale.
     */
    private fun n(v: Float): String = String.format(Locale.ROOT, "%.1f", v).removeSuffix(".0")

    /**
     * The mask drops any bits above the low 24, so an alpha byte never reaches the colour string.
     */
    private fun hex(rgb: Int): String = String.format(Locale.ROOT, "#%06x", rgb and 0xFFFFFF)

    /**
     * Escapes the four characters that would break text content or a double-quoted attribute.
     */
    private fun xml(s: String): String = buildString(s.length) {
        for (ch in s) when (ch) {
            '&' -> append("&amp;"); '<' -> append("&lt;"); '>' -> append("&gt;"); '"' -> append("&quot;")
            else -> append(ch)
        }
    }
}
