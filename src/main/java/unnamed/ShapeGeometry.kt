/*
 * Turns a shape definition from a GeometryCatalog into SVG path data, with a plain-rectangle
 * shortcut in rect. build fills one variable map in a fixed order: built-in sizes and angle
 * constants, then adjustment values, then guides. Each guide is evaluated with evaluate against
 * the names set before it. Each path's commands are then turned by toSvgPath into an SVG "d"
 * string in pixel units. The text rectangle is read from the same variables and scaled the same
 * way. Angles are in 60000ths of a degree, so 21,600,000 is a full turn.
 */
package unnamed

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/** Evaluates a [GeometryCatalog]'s guides and turns its paths into SVG path data. */
object ShapeGeometry {
    /** A plain rectangle filling the box, the text rectangle being the whole box. */
    fun rect(width: Float, height: Float): PathSet {
        // The path outlines the whole box and is filled with "norm" mode, stroked and closed, and
        // the text rectangle runs from 0,0 to width by height.
        val w = ColorParser.formatFloat(width)
        val h = ColorParser.formatFloat(height)
        return PathSet(listOf(PathSet.Path("M0 0L$w 0L$w ${h}L0 ${h}Z", "norm", true, true)), 0f, 0f, width, height)
    }

    /**
     * Guides are evaluated in the shape's own space of [emuWidth] x [emuHeight]; the result is
     * scaled to [width] x [height] pixels. [adjustments] replace the definition's avLst formulas by name.
     */
    fun build(
        definition: GeometryCatalog,
        width: Float,
        height: Float,
        adjustments: Map<String, String>,
        emuWidth: Double,
        emuHeight: Double,
    ): PathSet {
        // When no EMU size is given, guides work in pixels, so sx and sy below come out as 1.
        val w = if (emuWidth > 0) emuWidth else width.toDouble()
        val h = if (emuHeight > 0) emuHeight else height.toDouble()
        val vars = builtIns(w, h)
        // The order matters: a caller's value replaces a definition default of the same name,
        // extra caller names are added next, and guides come last in declared order. A guide
        // therefore sees only the names set before it, and a guide named like a built-in
        // overwrites that built-in.
        for ((name, fmla) in definition.adjustments) vars[name] = evaluate(adjustments[name] ?: fmla, vars)
        for ((name, fmla) in adjustments) if (name !in vars) vars[name] = evaluate(fmla, vars)
        for ((name, fmla) in definition.guides) vars[name] = evaluate(fmla, vars)
        // Pixels per shape unit, for example a 914400-unit width drawn 96 pixels wide gives sx of
        // about 0.000105. A zero size gives 0, which collapses every coordinate.
        val sx = if (w > 0) width / w else 0.0
        val sy = if (h > 0) height / h else 0.0
        val paths = definition.paths.map { path ->
            // A path with its own w/h has coordinates in that space, stretched over the box.
            val px = if (path.w > 0) width.toDouble() / path.w else sx
            val py = if (path.h > 0) height.toDouble() / path.h else sy
            // Only when a path has its own size are fresh built-ins made for that space (w, r, hc
            // and so on). The shape's adjustments and guides are then copied in where the names
            // are free, and those guides keep their shape-space values.
            val pathVars = if (path.w > 0 || path.h > 0) builtIns(if (path.w > 0) path.w.toDouble() else w, if (path.h > 0) path.h.toDouble() else h).also { it.putAll(vars.filterKeys { k -> k !in it }) } else vars
            toSvgPath(path, pathVars, px, py)
        }
        // Each of the four text rectangle tokens is a variable name or a number. Without a text
        // rectangle, the whole box is used.
        val rect = definition.textRect?.map { value(it, vars) }
        return PathSet(
            paths,
            ((rect?.get(0) ?: 0.0) * sx).toFloat(),
            ((rect?.get(1) ?: 0.0) * sy).toFloat(),
            ((rect?.get(2) ?: w) * sx).toFloat(),
            ((rect?.get(3) ?: h) * sy).toFloat(),
        )
    }

    /**
     * ss is the shorter side and ls the longer one. The cd constants are fractions of a turn, for
     * example cd4 is 5,400,000, which is 90°.
     */
    private fun builtIns(w: Double, h: Double): HashMap<String, Double> {
        val ss = min(w, h)
        val v = hashMapOf(
            "w" to w, "h" to h, "l" to 0.0, "t" to 0.0, "r" to w, "b" to h, "hc" to w / 2, "vc" to h / 2,
            "ss" to ss, "ls" to max(w, h),
            "cd2" to 10_800_000.0, "cd4" to 5_400_000.0, "cd8" to 2_700_000.0,
            "3cd4" to 16_200_000.0, "3cd8" to 8_100_000.0, "5cd8" to 13_500_000.0, "7cd8" to 18_900_000.0,
        )
        // Sizes divided by these divisors, for example wd4 for a 400-unit width is 100.
        for (d in intArrayOf(2, 3, 4, 5, 6, 8, 10, 12, 16, 32)) {
            v["wd$d"] = w / d
            v["hd$d"] = h / d
            v["ssd$d"] = ss / d
        }
        return v
    }

    /**
     * A token is looked up first as a variable, then read as a number. An unknown name or a bad
     * number gives 0 rather than an error.
     */
    private fun value(token: String, vars: Map<String, Double>): Double =
        vars[token] ?: token.toDoubleOrNull() ?: 0.0

    /** Angles are in 60000ths of a degree. */
    private fun rad(angle: Double) = Math.toRadians(angle / 60_000.0)

    fun evaluate(formula: String, vars: Map<String, Double>): Double {
        val parts = formula.trim().split(Regex("\\s+"))
        val a = parts.getOrNull(1)?.let { value(it, vars) } ?: 0.0
        val b = parts.getOrNull(2)?.let { value(it, vars) } ?: 0.0
        val c = parts.getOrNull(3)?.let { value(it, vars) } ?: 0.0
        return when (parts[0]) {
            "val" -> a
            "*/" -> if (c == 0.0) 0.0 else a * b / c
            "+-" -> a + b - c
            "+/" -> if (c == 0.0) 0.0 else (a + b) / c
            "?:" -> if (a > 0) b else c
            "abs" -> abs(a)
            "at2" -> Math.toDegrees(atan2(b, a)) * 60_000.0
            "cat2" -> a * cos(atan2(c, b))
            "sat2" -> a * sin(atan2(c, b))
            "cos" -> a * cos(rad(b))
            "sin" -> a * sin(rad(b))
            "tan" -> a * tan(rad(b))
            "max" -> max(a, b)
            "min" -> min(a, b)
            "mod" -> sqrt(a * a + b * b + c * c)
            "pin" -> if (b < a) a else if (b > c) c else b
            "sqrt" -> sqrt(a)
            else -> value(parts[0], vars)
        }
    }

    /**
     * x and y hold the current point in unscaled units, because arcTo needs it to find the
     * ellipse's centre. Scaling by sx and sy happens only when writing.
     */
    private fun toSvgPath(path: GeometryCatalog.PathDef, vars: Map<String, Double>, sx: Double, sy: Double): PathSet.Path {
        val d = StringBuilder()
        var x = 0.0
        var y = 0.0
        var closed = false
        fun f(v: Double) = ColorParser.formatFloat(v.toFloat())
        fun point(pt: XNode?): Pair<Double, Double> =
            value(pt?.getAttribute("x") ?: "0", vars) to value(pt?.getAttribute("y") ?: "0", vars)
        for (cmd in path.commands) {
            when (cmd.name) {
                "moveTo", "lnTo" -> {
                    // A missing point reads as 0,0.
                    val (px, py) = point(cmd.findChild("pt"))
                    x = px; y = py
                    d.append(if (cmd.name == "moveTo") "M" else "L").append(f(x * sx)).append(' ').append(f(y * sy))
                }
                "quadBezTo", "cubicBezTo" -> {
                    d.append(if (cmd.name == "quadBezTo") "Q" else "C")
                    // Every control point is written, and the last one becomes the current point.
                    cmd.findChildren("pt").forEachIndexed { i, pt ->
                        val (px, py) = point(pt)
                        if (i > 0) d.append(' ')
                        d.append(f(px * sx)).append(' ').append(f(py * sy))
                        x = px; y = py
                    }
                }
                "arcTo" -> {
                    val wR = value(cmd.getAttribute("wR") ?: "0", vars)
                    val hR = value(cmd.getAttribute("hR") ?: "0", vars)
                    val st = value(cmd.getAttribute("stAng") ?: "0", vars)
                    val sw = value(cmd.getAttribute("swAng") ?: "0", vars)
                    // The current point lies on the ellipse at the start angle; angles are visual
                    // angles, turned into the ellipse's parameter.
                    fun param(angle: Double) = atan2(wR * sin(rad(angle)), hR * cos(rad(angle)))
                    val t0 = param(st)
                    // The centre is placed so that the current point lies on the ellipse at the
                    // start angle.
                    val cx = x - wR * cos(t0)
                    val cy = y - hR * sin(t0)
                    // A full turn or more is drawn as two half arcs, which SVG can express.
                    val steps = if (abs(sw) >= 21_600_000.0 * 0.999) 2 else 1
                    for (s in 1..steps) {
                        val end = st + sw * s / steps
                        val t1 = param(end)
                        val ex = cx + wR * cos(t1)
                        val ey = cy + hR * sin(t1)
                        // The large-arc flag is set when one piece sweeps more than 180°
                        // (10,800,000).
                        val large = if (abs(sw / steps) > 10_800_000.0) 1 else 0
                        // A positive swAng sets SVG's sweep flag, and zero or negative clears it.
                        val sweep = if (sw > 0) 1 else 0
                        d.append('A').append(f(wR * sx)).append(' ').append(f(hR * sy)).append(" 0 ").append(large).append(' ')
                            .append(sweep).append(' ').append(f(ex * sx)).append(' ').append(f(ey * sy))
                        x = ex; y = ey
                    }
                }
                "close" -> {
                    d.append('Z')
                    closed = true
                }
            }
        }
        // closed is true if the path has any close command, even one that is not last.
        return PathSet.Path(d.toString(), path.fill, path.stroke, closed)
    }
}
