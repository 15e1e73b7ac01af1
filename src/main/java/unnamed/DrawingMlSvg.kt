/*
 * Turns DrawingML fill, line and shadow XML nodes into Fill and ChartLine values, then writes
 * those values out as CSS declarations or as SVG attributes and defs. toPaint picks a builder by
 * fill tag, and parseStroke merges several line layers into one ChartLine. paintToSvg and
 * strokeToSvg return attribute strings. While doing so they append gradients, image patterns and
 * markers to a shared defs StringBuilder, using ids from the given IdSource. Callers must emit the
 * defs text along with any element that uses a returned attribute string, or its url(#id)
 * references will not resolve.
 */
package unnamed

import java.io.IOException
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin

/**
 * The six fill element names that findFillChild looks for; toPaint handles each of them.
 */
internal val FILL_TAGS: Set<String> = setOf(
    "noFill", "solidFill", "gradFill", "blipFill", "pattFill", "grpFill",
)

/**
 * Formats a stop as a CSS "color position%" pair. The position is clamped to 0..1 before it is
 * scaled, so 0.25 becomes 25 and 1.3 becomes 100.
 */
internal fun describeStop(item: ColorStop): CharSequence {
    val c = ColorParser.toCssColor(item.color, item.alpha)
    val p = ColorParser.formatFloat(item.position.coerceIn(0f, 1f) * 100f)
    return "$c $p%"
}

/**
 * Dash entries are in units of stroke width, so an entry of 4 on a 2px stroke gives 8.
 */
internal fun scaleByStrokeWidth(stroke: ChartLine, n: Float): CharSequence {
    return ColorParser.formatFloat(n * stroke.width)
}

/**
 * A null fill or NoFill gives an empty string, not null. Null is returned only for a Fill subclass
 * that none of the branches match.
 */
internal fun paintToCss(paint: Fill?): String? {
    if (paint == null || paint == Fill.NoFill)
        return ""
    return when (paint) {
        is Fill.SolidPaint ->
            "background:" + ColorParser.toCssColor(paint.color, paint.alpha) + ";"
        is Fill.GradientPaint ->
            "background:" + gradientToCss(paint) + ";"
        is Fill.BlipFill -> {
            val uri = paint.uri
            // An image with no URI is drawn as the same flat grey that paintToSvg uses.
            if (uri == null) {
                "background:#d9dde1;"
            } else if (paint.tileRect) {
                "background-image:url(&quot;${ColorParser.escapeXml(uri)}&quot;);" +
                        "background-repeat:repeat;"
            } else {
                // The srcRect crop is reproduced with background-size and background-position.
                // Both sizes start at 100% and are divided by the visible fraction, so left 0.1
                // with right 0.1 leaves 0.8 visible and gives a size of 125%.
                var sizeX = 100f
                var sizeY = 100f
                var posX = 0f
                var posY = 0f
                val src = paint.srcRect
                val left = src?.get(0) ?: 0f
                val top = src?.get(1) ?: 0f
                val right = src?.get(2) ?: 0f
                val bottom = src?.get(3) ?: 0f
                // The 0.01 floor keeps crops that sum to 1 or more from dividing by zero or going
                // negative, which caps the size at 10000%.
                val visibleX = max(1f - left - right, 0.01f)
                val visibleY = max(1f - top - bottom, 0.01f)
                sizeX /= visibleX
                sizeY /= visibleY
                // A CSS percentage position lines up the same point in the image and in the box,
                // so left/(left+right) brings the cropped window into view. For example, left 0.1
                // with right 0.3 gives 25%. When the sum is near zero the position stays at 0.
                run {
                    val sum = left + right
                    if (Math.abs(sum) >= 0.0001f)
                        posX = left / sum

                }
                run {
                    val sum = top + bottom
                    if (Math.abs(sum) >= 0.0001f)
                        posY = top / sum

                }
                "background-image:url(&quot;${ColorParser.escapeXml(uri)}&quot;);" +
                        "background-repeat:no-repeat;" +
                        "background-size:${ColorParser.formatFloat(sizeX)}% ${ColorParser.formatFloat(sizeY)}%;" +
                        "background-position:${ColorParser.formatFloat(posX * 100f)}% ${ColorParser.formatFloat(posY * 100f)}%;"
            }
        }
        else -> {
            // Reached only by a Fill subclass not handled above; the result is null.
            Errors.fail()
            null
        }
    }
}


/**
 * The radial form puts a circle at the center given as percentages. For the linear form, 90 is
 * added because DrawingML angle 0 runs left to right while CSS 0deg points up, so ang 0 becomes
 * 90deg.
 */
internal fun gradientToCss(paint: Fill.GradientPaint): String {
    val stops = paint.stops.joinToString(",", transform = ::describeStop)
    if (paint.radial) {
        val cx = ColorParser.formatFloat(paint.centerX * 100f)
        val cy = ColorParser.formatFloat(paint.centerY * 100f)
        return "radial-gradient(circle farthest-corner at $cx% $cy%,$stops)"
    }
    val angle = ColorParser.formatFloat(paint.angleDegrees + 90f)
    return "linear-gradient($angle" + "deg,$stops)"
}


/** Dash pattern (in units of stroke width) for each prstDash preset. */
internal fun dashPattern(preset: String?): FloatArray? = when (preset) {
    // Unknown preset names fall back to the plain "dash" pattern of 4 3.
    null, "solid" -> null
    "sysDot" -> floatArrayOf(1f, 1f)
    "dot" -> floatArrayOf(1f, 3f)
    "sysDash" -> floatArrayOf(3f, 1f)
    "dash" -> floatArrayOf(4f, 3f)
    "sysDashDot" -> floatArrayOf(3f, 1f, 1f, 1f)
    "dashDot" -> floatArrayOf(4f, 3f, 1f, 3f)
    "lgDash" -> floatArrayOf(8f, 3f)
    "lgDashDot" -> floatArrayOf(8f, 3f, 1f, 3f)
    "lgDashDotDot" -> floatArrayOf(8f, 3f, 1f, 3f, 1f, 3f)
    "sysDashDotDot" -> floatArrayOf(3f, 1f, 1f, 1f, 1f, 1f)
    else -> floatArrayOf(4f, 3f)
}

/** Marker size multiplier of a named endpoint. */
internal fun markerScale(size: String): Float = when (size) {
    "sm" -> 2f
    "lg" -> 5f
    else -> 3f
}

/** Returns the first child whose tag is a fill descriptor, or null. */
internal fun findFillChild(parent: XNode?): XNode? {
    // Scans the element children in document order and returns the first fill tag. A null parent
    // or no element children gives null.
    if (parent == null)
        return null
    for (child in parent.elementChildren.orEmpty()) {
        if (child.name in FILL_TAGS)
            return child
    }
    return null
}

/**
 * Stops whose color does not resolve are dropped, and a missing pos counts as 0; for example, pos
 * 50000 becomes 0.5. No stops gives NoFill, a single stop gives a solid fill, and two or more are
 * interpolated and built into a gradient.
 */
internal fun gradientPaint(drawContext: ColorResolver, fill: XNode, placeholder: Int?): Fill {
    var stops = fill.findChild("gsLst")?.findChildren("gs")?.mapNotNull { gs ->
        val resolved = drawContext.resolve(ColorParser.findFirstMatchingChild(gs), placeholder)
        if (resolved == null)
            return@mapNotNull null
        // Stop positions in OOXML are expressed as fixed-point percentages out of 100000.
        val position = gs.getIntAttribute("pos") ?: 0
        ColorStop(position / 100_000f, resolved.first, resolved.second)
    }?.sortedBy(ColorStop::position) ?: emptyList()
    if (stops.isEmpty())
        return Fill.NoFill
    if (stops.size == 1)
        return Fill.SolidPaint(stops[0].color, stops[0].alpha)
    stops = interpolateStops(stops)
    return buildGradient(fill, stops)
}


/**
 * Any path child makes the gradient radial. The center is the midpoint of the fillToRect inset
 * box: cx = (l + 100000 - r) / 200000, so l=100000 with r=0 gives 1.0, and with no fillToRect it
 * is 0.5. An lin ang of 5400000 gives 90 degrees, and a missing lin gives 0.
 */
internal fun buildGradient(fill: XNode, stops: List<ColorStop>): Fill.GradientPaint {
    val path = fill.findChild("path")
    val fillToRect: XNode? = path?.findChild("fillToRect")
    // fillToRect insets are fixed-point percentages out of 100000.
    val cx = if (fillToRect == null) 0.5f else (
        ((fillToRect.getIntAttribute("l") ?: 0) + (100_000 - (fillToRect.getIntAttribute("r") ?: 0))) / 200_000f
    ).coerceIn(0f, 1f)
    val cy = if (fillToRect == null) 0.5f else (
        ((fillToRect.getIntAttribute("t") ?: 0) + (100_000 - (fillToRect.getIntAttribute("b") ?: 0))) / 200_000f
    ).coerceIn(0f, 1f)
    val lin = fill.findChild("lin")
    // (ang) is expressed in 60000ths of a degree.
    val angle = (lin?.getLongAttribute("ang") ?: 0L) / 60_000f
    return Fill.GradientPaint(stops, angle, path != null, cx, cy)
}


/**
 * Writes SVG stop elements with offsets as 0..1 fractions, not percentages. stop-opacity is
 * written only when alpha is below 0.999.
 */
internal fun appendStops(sb: StringBuilder, stops: List<ColorStop>) {
    for (stop in stops) {
        sb.append("<stop offset=\"")
        sb.append(ColorParser.formatFloat(stop.position.coerceIn(0f, 1f)))
        sb.append("\" stop-color=\"")
        sb.append(ColorParser.toHexColor(stop.color))
        sb.append('"')
        if (stop.alpha < 0.999f) {
            sb.append(" stop-opacity=\"")
            sb.append(ColorParser.formatFloat(stop.alpha))
            sb.append('"')
        }
        sb.append("/>")
    }
}


/**
 * Between each adjacent pair that differs in color and lies more than 0.001 apart, adds four stops
 * at 1/5 to 4/5. These use interpolateColor for the color and a linear mix for alpha. Stops at 0
 * and 1 become 0, 0.2, 0.4, 0.6, 0.8 and 1. A pair that differs only in alpha gets no samples. The
 * list must not be empty, because last() throws on an empty list.
 */
internal fun interpolateStops(stops: List<ColorStop>): List<ColorStop> {
    val samples = 5
    val out = ArrayList<ColorStop>(stops.size * samples)
    val lastIndex = stops.lastIndex
    for (i in 0 until lastIndex) {
        val a = stops[i]
        val b = stops[i + 1]
        out.add(a)
        if (b.position - a.position > 0.001f && a.color != b.color) {
            for (s in 1 until samples) {
                val f = s / samples.toFloat()
                val color = ColorParser.interpolateColor(a.color, b.color, f)
                val alpha = a.alpha + (b.alpha - a.alpha) * f
                out.add(ColorStop(a.position + (b.position - a.position) * f, color, alpha))
            }
        }
    }
    // Each loop pass adds only its left stop, so the final stop is added once here.
    out.add(stops.last())
    return out
}


/**
 * A missing type or "none" means no marker. Width and length default to "med", which markerScale
 * maps to 3.
 */
internal fun parseLineEnd(node: XNode): LineEnd? {
    val type = node.getAttribute("type") ?: return null
    if (type == "none")
        return null
    return LineEnd(
        type,
        node.getAttribute("w") ?: "med",
        node.getAttribute("len") ?: "med",
    )
}


/**
 * Appends one marker element to defs and returns its id for use in marker-start or marker-end. A
 * 1px stroke is raised to 2.65, so a med/med end becomes a 7.95 by 7.95 box. refX puts the tip on
 * the line end: x=0 for start markers, whose shapes point back toward x=0, and x=length for end
 * markers.
 */
internal fun writeMarker(
    end: LineEnd,
    start: Boolean,
    stroke: ChartLine,
    defs: StringBuilder,
    ids: IdSource,
): String {
    // Markers follow the stroke color and are sized from a stroke width of at least 2.65.
    val line = max(stroke.width, 2.65f)
    val width = line * markerScale(end.width)
    val length = line * markerScale(end.length)
    val id = ids.nextId("m")
    val color = ColorParser.toHexColor(stroke.color)
    val refX: Float
    val refY = width / 2f
    when (end.type) {
        // Oval and diamond markers are anchored at their center.
        "oval", "diamond" -> refX = length / 2f
        else -> refX = if (start) 0f else length
    }
    // The same opacity text is appended to whichever shape is drawn below.
    val opacity = if (stroke.alpha < 0.999f) " opacity=\"" + ColorParser.formatFloat(stroke.alpha) + "\"" else ""
    defs.append("<marker id=\"").append(id)
        .append("\" markerUnits=\"userSpaceOnUse\" orient=\"auto\" overflow=\"visible\"")
        .append(" markerWidth=\"").append(ColorParser.formatFloat(length))
        .append("\" markerHeight=\"").append(ColorParser.formatFloat(width))
        .append("\" refX=\"").append(ColorParser.formatFloat(refX))
        .append("\" refY=\"").append(ColorParser.formatFloat(refY))
        .append("\">")
    when (end.type) {
        "stealth" -> {
            // The fourth point, at 0.7 or 0.3 of the length, pulls the back edge inward to form
            // the stealth notch.
            val d = if (start) {
                "M${ColorParser.formatFloat(length)} 0L0 ${ColorParser.formatFloat(refY)}" +
                        "L${ColorParser.formatFloat(length)} ${ColorParser.formatFloat(width)}" +
                        "L${ColorParser.formatFloat(length * 0.7f)} ${ColorParser.formatFloat(refY)}Z"
            } else {
                "M0 0L${ColorParser.formatFloat(length)} ${ColorParser.formatFloat(refY)}" +
                        "L0 ${ColorParser.formatFloat(width)}" +
                        "L${ColorParser.formatFloat(length * 0.3f)} ${ColorParser.formatFloat(refY)}Z"
            }
            defs.append("<path d=\"").append(d)
                .append("\" fill=\"").append(color).append('"')
                .append(opacity).append("/>")
        }
        "diamond" ->
            defs.append("<path d=\"M0 ").append(ColorParser.formatFloat(refY))
                .append("L").append(ColorParser.formatFloat(length / 2f)).append(" 0")
                .append("L").append(ColorParser.formatFloat(length)).append(' ').append(ColorParser.formatFloat(refY))
                .append("L").append(ColorParser.formatFloat(length / 2f)).append(' ').append(ColorParser.formatFloat(width))
                .append("Z\" fill=\"").append(color).append('"')
                .append(opacity).append("/>")
        "oval" ->
            defs.append("<ellipse cx=\"").append(ColorParser.formatFloat(length / 2f))
                .append("\" cy=\"").append(ColorParser.formatFloat(refY))
                .append("\" rx=\"").append(ColorParser.formatFloat(length / 2f))
                .append("\" ry=\"").append(ColorParser.formatFloat(refY))
                .append("\" fill=\"").append(color).append('"')
                .append(opacity).append("/>")
        "arrow" -> {
            // An open arrow is an unfilled stroked polyline. It uses the real stroke width, not
            // the 2.65 floor.
            val d = if (start) {
                "M${ColorParser.formatFloat(length)} 0L0 ${ColorParser.formatFloat(refY)}" +
                        "L${ColorParser.formatFloat(length)} ${ColorParser.formatFloat(width)}"
            } else {
                "M0 0L${ColorParser.formatFloat(length)} ${ColorParser.formatFloat(refY)}" +
                        "L0 ${ColorParser.formatFloat(width)}"
            }
            defs.append("<path d=\"").append(d)
                .append("\" fill=\"none\" stroke=\"").append(color).append('"')
                .append(" stroke-width=\"").append(ColorParser.formatFloat(stroke.width)).append('"')
                .append(" stroke-linejoin=\"miter\"")
                .append(opacity).append("/>")
        }
        else -> {
            // Any other type is drawn as a closed, filled triangle pointing away from the line.
            val d = if (start) {
                "M${ColorParser.formatFloat(length)} 0L0 ${ColorParser.formatFloat(refY)}" +
                        "L${ColorParser.formatFloat(length)} ${ColorParser.formatFloat(width)}Z"
            } else {
                "M0 0L${ColorParser.formatFloat(length)} ${ColorParser.formatFloat(refY)}" +
                        "L0 ${ColorParser.formatFloat(width)}Z"
            }
            defs.append("<path d=\"").append(d)
                .append("\" fill=\"").append(color).append('"')
                .append(opacity).append("/>")
        }
    }
    defs.append("</marker>")
    return id
}


/**
 * Mixes the RGB channels linearly, with share as the foreground weight; bits above the low 24 are
 * dropped. For example, fg 0xFF0000, bg 0x0000FF and share 0.25 give red 63 and blue 191, which is
 * 0x3F00BF.
 */
internal fun blendColors(fg: Int, bg: Int, share: Float): Int {
    var result = 0
    result = result or (blendChannel(fg, bg, share, 16) shl 16)
    result = result or (blendChannel(fg, bg, share, 8) shl 8)
    result = result or blendChannel(fg, bg, share, 0)
    return result
}

internal fun blendChannel(fg: Int, bg: Int, share: Float, shift: Int): Int {
    val a = fg shr shift and 0xff
    val b = bg shr shift and 0xff
    // toInt truncates toward zero, so 63.75 becomes 63.
    return (a * share + b * (1f - share)).toInt().coerceIn(0, 255)
}

/**
 * Alpha of 0.999 or more is treated as opaque and writes nothing; otherwise the value is clamped
 * to 0..1.
 */
internal fun opacityAttr(name: String, alpha: Float): String {
    if (alpha >= 0.999f)
        return ""
    return " $name=\"" + ColorParser.formatFloat(alpha.coerceIn(0f, 1f)) + "\""
}

/**
 * Chooses a builder by fill tag. A null node or an unknown tag gives null, so parseStroke keeps
 * any earlier paint. A solidFill whose color does not resolve becomes NoFill, and grpFill takes
 * the group paint. Without rels, blipFill yields no image URI.
 */
internal fun toPaint(
    drawContext: ColorResolver,
    fill: XNode?,
    placeholder: Int? = null,
    rels: Map<String, Relationship>? = null,
    group: Fill? = null,
): Fill? {

    if (fill == null)
        return null

    return when (fill.name) {
        "solidFill" -> {
            val resolved = drawContext.resolve(ColorParser.findFirstMatchingChild(fill), placeholder)
            if (resolved != null) Fill.SolidPaint(resolved.first, resolved.second) else Fill.NoFill
        }

        "noFill" ->
            Fill.NoFill

        "gradFill" ->
            gradientPaint(drawContext, fill, placeholder)

        "pattFill" ->
            patternPaint(drawContext, fill, placeholder)

        "blipFill" ->
            blipPaint(fill, rels)

        "grpFill" ->
            group ?: Fill.NoFill

        else -> null
    }
}


/**
 * Stands in for a pattern with one blended solid color. The share comes from a "pctNN" preset, so
 * pct25 gives 0.25, and any other preset gives 0.5. With the black and white defaults, pct25 gives
 * 0xBFBFBF. The alpha is the larger of the two.
 */
internal fun patternPaint(drawContext: ColorResolver, fill: XNode, placeholder: Int?): Fill.SolidPaint {
    val fg = drawContext.resolve(ColorParser.findFirstMatchingChild(fill.findChild("fgClr")), placeholder) ?: (0 to 1f)
    val bg = drawContext.resolve(ColorParser.findFirstMatchingChild(fill.findChild("bgClr")), placeholder) ?: (0xFFFFFF to 1f)
    val share = fill.getAttribute("prst")?.removePrefix("pct")?.toIntOrNull()?.div(100f) ?: 0.5f
    val color = blendColors(fg.first, bg.first, share.coerceIn(0f, 1f))
    return Fill.SolidPaint(color, max(fg.second, bg.second))
}


/**
 * Looks up the embed id in rels and skips external targets. A data URI is built only when the
 * target has a known image type.
 */
internal fun blipPaint(fill: XNode, rels: Map<String, Relationship>?): Fill.BlipFill {
    val blip = fill.findChild("blip")
    val target = blip?.getAttribute("embed")
        ?.let { rels?.get(it) }
        ?.takeUnless { it.external }
        ?.target
    // Only targets with a known image type are turned into a data URI.
    val uri = target
        ?.takeIf { ColorParser.imageMimeType(it) != null }
        ?.let(ImageDataUris::toDataUri)
    val rect = fill.findChild("srcRect")
    // srcRect edges are fractions out of 100000. A crop with all four edges at zero becomes null.
    val src = rect?.let {
        val crop = floatArrayOf(
            it.getIntAttribute("l")?.div(100_000f) ?: 0f,
            it.getIntAttribute("t")?.div(100_000f) ?: 0f,
            it.getIntAttribute("r")?.div(100_000f) ?: 0f,
            it.getIntAttribute("b")?.div(100_000f) ?: 0f,
        )
        if (crop.any { edge -> edge != 0f }) crop else null
    }
    // alphaModFix amt is out of 100000, so 50000 gives 0.5. The result is clamped to 0..1.
    val alpha = blip?.findChild("alphaModFix")?.getIntAttribute("amt")?.div(100_000f) ?: 1f
    return Fill.BlipFill(uri, src, alpha.coerceIn(0f, 1f), tileRect = fill.findChild("tile") != null)
}

/**
 * Builds a CSS box-shadow value, or null when there is no outer shadow or it is almost fully
 * transparent. dist and blurRad are EMU divided by 9525 to get px, and dir is in 60000ths of a
 * degree. dist 38100 with dir 5400000 gives dx about 0 and dy 4px. Blur is clamped to 48px.
 */
internal fun outerShadowCss(drawContext: ColorResolver, effects: XNode?, placeholder: Int?): String? {
    val shadow = effects?.findChild("outerShdw") ?: return null
    // Translucent black is assumed when no shadow color resolves.
    val resolved = drawContext.resolve(ColorParser.findFirstMatchingChild(shadow), placeholder) ?: (0 to 0.35f)
    val (color, alpha) = resolved
    if (alpha <= 0.01f)
        return null
    val distance = (shadow.getLongAttribute("dist") ?: 0L) / 9525.0
    val angle = Math.toRadians((shadow.getLongAttribute("dir") ?: 0L) / 60_000.0)
    val blur = ((shadow.getLongAttribute("blurRad") ?: 0L) / 9525f).coerceIn(0f, 48f)
    val dx = (distance * cos(angle)).toFloat()
    val dy = (distance * sin(angle)).toFloat()
    return "${ColorParser.formatFloat(dx)}px ${ColorParser.formatFloat(dy)}px " +
            "${ColorParser.formatFloat(blur)}px ${ColorParser.toCssColor(color, alpha)}"
}

/**
 * Layers are applied in list order, and a later layer's non-null attribute replaces an earlier
 * one, so the highest-precedence layer goes last. The fill becomes one color: the first stop of a
 * gradient, or mid grey for an image. NoFill, no fill, or near-zero alpha gives null. For example,
 * w=12700 gives a width of about 1.33.
 */
internal fun parseStroke(
    drawContext: ColorResolver,
    layers: List<XNode?>,
    placeholder: Int?,
): ChartLine? {
    var widthEmu: Long? = null
    var paint: Fill? = null
    var dash: String? = null
    var cap: String? = null
    var join: String? = null
    var headEnd: LineEnd? = null
    var tailEnd: LineEnd? = null
    for (ln in layers) {
        if (ln == null)
            continue
        ln.getLongAttribute("w")?.let { widthEmu = it }
        ln.getAttribute("cap")?.let { cap = it }
        val fill = findFillChild(ln)
        if (fill != null) {
            val paintValue = toPaint(drawContext, fill, placeholder)
            if (paintValue != null)
                paint = paintValue
        }
        ln.findChild("prstDash")?.getAttribute("val")?.let { dash = it }
        // Checked after prstDash, so within one layer custDash wins and is treated as the "dash"
        // preset.
        ln.findChild("custDash")?.let { dash = "dash" }
        when {
            ln.findChild("round") != null -> join = "round"
            ln.findChild("bevel") != null -> join = "bevel"
            ln.findChild("miter") != null -> join = "miter"
        }
        ln.findChild("headEnd")?.let { headEnd = parseLineEnd(it) }
        ln.findChild("tailEnd")?.let { tailEnd = parseLineEnd(it) }
    }

    val resolvedPaint: Fill? = paint

    val color: Int
    val alpha: Float
    when (resolvedPaint) {
        is Fill.SolidPaint -> {
            color = resolvedPaint.color
            alpha = resolvedPaint.alpha
        }

        is Fill.GradientPaint -> {
            // Through toPaint, a GradientPaint always has at least two stops, so first() has a
            // stop to return.
            val first = resolvedPaint.stops.first()
            color = first.color
            alpha = first.alpha
        }

        is Fill.BlipFill -> {
            color = 0x808080
            alpha = 1f
        }

        else -> return null
    }
    if (alpha <= 0.001f)
        return null
    // Width defaults to 9525 EMU; 9525 EMU = 1px.
    val width = ((widthEmu ?: 9525L) / 9525f).coerceIn(0.75f, 400f)
    return ChartLine(
        color, alpha, width, dash?.takeIf { it != "solid" },
        when (cap) {
            "rnd" -> "round"
            "sq" -> "square"
            else -> "butt"
        },
        join ?: "round",
        headEnd, tailEnd
    )
}

/**
 * Returns a fill attribute string. Gradients and images also add a def, sized from width and
 * height in user-space units, because both use userSpaceOnUse.
 */
internal fun paintToSvg(
    paint: Fill?,
    defs: StringBuilder,
    ids: IdSource,
    width: Float,
    height: Float,
): String? {
    if (paint == null || paint == Fill.NoFill) {
        return " fill=\"none\""
    }

    if (paint is Fill.SolidPaint) {
        return " fill=\"${ColorParser.toHexColor(paint.color)}\"${opacityAttr("fill-opacity", paint.alpha)}"
    }

    if (paint is Fill.GradientPaint) {
        val gradientId = ids.nextId("g")
        appendGradientDefs(defs, paint, gradientId, width, height)
        return " fill=\"url(#$gradientId)\""
    }

    if (paint is Fill.BlipFill) {
        val uri = paint.uri
        if (uri == null) {
            // Flat neutral placeholder when the image has no URI
            return " fill=\"#d9dde1\""
        }
        // The pattern tile matches the object box, with a minimum of 1, and starts at the
        // user-space origin, so the image appears once. With width 200 and left and right of 0.25,
        // the image is 400 wide and placed at x=-100.
        val patternId = ids.nextId("p")
        val src = paint.srcRect
        val left = src?.get(0) ?: 0f
        val top = src?.get(1) ?: 0f
        val right = src?.get(2) ?: 0f
        val bottom = src?.get(3) ?: 0f
        // srcRect crops the source image; the image is sized so the visible window spans the object.
        val visibleX = max(1f - left - right, 0.01f)
        val visibleY = max(1f - top - bottom, 0.01f)
        val scaleX = width / visibleX
        val scaleY = height / visibleY
        defs.append("<pattern id=\"").append(patternId)
            .append("\" patternUnits=\"userSpaceOnUse\" width=\"").append(ColorParser.formatFloat(max(width, 1f)))
            .append("\" height=\"").append(ColorParser.formatFloat(max(height, 1f))).append("\">")
            .append("<image href=\"").append(ColorParser.escapeXml(uri)).append("\"")
            .append(" x=\"").append(ColorParser.formatFloat(-left * scaleX)).append("\"")
            .append(" y=\"").append(ColorParser.formatFloat(-top * scaleY)).append("\"")
            .append(" width=\"").append(ColorParser.formatFloat(scaleX)).append("\"")
            .append(" height=\"").append(ColorParser.formatFloat(scaleY)).append("\"")
            .append(" preserveAspectRatio=\"none\"").append(opacityAttr("opacity", paint.alpha))
            .append("/></pattern>")
        return " fill=\"url(#$patternId)\""
    }

    // Reached only by a Fill subclass not handled above; the result is null.
    Errors.fail()
    return null
}


/**
 * A radial gradient uses the distance to the farthest corner as its radius, like CSS
 * farthest-corner. A 100x50 box centered at 50,25 gets r of about 55.9. A linear gradient runs
 * through the box center along the raw DrawingML angle, which needs no +90 because SVG's y axis
 * points down.
 */
internal fun appendGradientDefs(
    sb: StringBuilder,
    gradient: Fill.GradientPaint,
    id: String,
    width: Float,
    height: Float,
) {
    if (gradient.radial) {
        val cx = gradient.centerX * width
        val cy = gradient.centerY * height
        val reach = GeometryUtil.maxOf4(
            hypot(cx.toDouble(), cy.toDouble()).toFloat(),
            hypot((width - cx).toDouble(), cy.toDouble()).toFloat(),
            hypot(cx.toDouble(), (height - cy).toDouble()).toFloat(),
            hypot((width - cx).toDouble(), (height - cy).toDouble()).toFloat(),
        )
        sb.append("<radialGradient id=\"").append(id).append("\" gradientUnits=\"userSpaceOnUse\"")
            .append(" cx=\"").append(ColorParser.formatFloat(cx))
            .append("\" cy=\"").append(ColorParser.formatFloat(cy))
            .append("\" r=\"").append(ColorParser.formatFloat(max(reach, 1f))).append("\">")
        appendStops(sb, gradient.stops)
        sb.append("</radialGradient>")
        return
    }

    val radians = Math.toRadians(gradient.angleDegrees.toDouble())
    val dx = cos(radians).toFloat()
    val dy = sin(radians).toFloat()
    // The half-length is the box's half-extent projected onto the gradient direction, so the stops
    // span corner to corner. At angle 0 with width 200, x1 is 0 and x2 is 200.
    val half = (Math.abs(width * dx) + Math.abs(height * dy)) / 2f
    sb.append("<linearGradient id=\"").append(id).append("\" gradientUnits=\"userSpaceOnUse\"")
        .append(" x1=\"").append(ColorParser.formatFloat(width / 2f - dx * half))
        .append("\" y1=\"").append(ColorParser.formatFloat(height / 2f - dy * half))
        .append("\" x2=\"").append(ColorParser.formatFloat(width / 2f + dx * half))
        .append("\" y2=\"").append(ColorParser.formatFloat(height / 2f + dy * half)).append("\">")
    appendStops(sb, gradient.stops)
    sb.append("</linearGradient>")
}


/**
 * A null stroke gives stroke="none". Dash entries are scaled by width, so "dash" on a 2px stroke
 * gives 8 and 6. Marker defs are added only when withEnds is set.
 */
@Throws(IOException::class)
internal fun strokeToSvg(stroke: ChartLine?, defs: StringBuilder, ids: IdSource, withEnds: Boolean): String {
    if (stroke == null) {
        return " stroke=\"none\""
    }
    val sb = StringBuilder(96)
    val color = ColorParser.toHexColor(stroke.color)
    sb.append(" stroke=\"").append(color).append('"')
        .append(" stroke-width=\"").append(ColorParser.formatFloat(stroke.width)).append('"')
    if (stroke.alpha < 0.999f) {
        sb.append(" stroke-opacity=\"").append(ColorParser.formatFloat(stroke.alpha)).append('"')
    }
    // Butt is the SVG default cap and is omitted.
    if (stroke.cap != "butt") {
        sb.append(" stroke-linecap=\"").append(stroke.cap).append('"')
    }
    // The join is always written, since the parsed default of round differs from SVG's miter
    // default.
    sb.append(" stroke-linejoin=\"").append(stroke.join).append('"')
    val pattern = dashPattern(stroke.dash)
    if (pattern != null) {
        sb.append(" stroke-dasharray=\"")
            .append(pattern.joinToString(" ", transform = { scaleByStrokeWidth(stroke, it) }))
            .append('"')
    }
    if (withEnds) {
        stroke.headEnd?.let {
            sb.append(" marker-start=\"url(#").append(writeMarker(it, true, stroke, defs, ids)).append(")\"")
        }
        stroke.tailEnd?.let {
            sb.append(" marker-end=\"url(#").append(writeMarker(it, false, stroke, defs, ids)).append(")\"")
        }
    }
    return sb.toString()
}
