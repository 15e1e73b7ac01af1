package unnamed

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Stateful evaluator for DrawingML preset-shape guide formulas. Names set with [define] are
 * visible to later formulas. All arithmetic is done in doubles; results of [define] that are
 * `NaN` or `±Infinity` are stored as `0.0`.
 */
public class FormulaEvaluator(
    w: Double,
    h: Double,
) {
    /** The ECMA-376 guide-value variables: w, h, b, t, l, r, hc, vc and the `*d*` divisors. */
    private val variables: MutableMap<String, Double> = HashMap(96)

    init {
        val ss = min(w, h)
        val ls = max(w, h)
        variables["w"] = w
        variables["h"] = h
        variables["l"] = 0.0
        variables["t"] = 0.0
        variables["r"] = w
        variables["b"] = h
        variables["hc"] = w / 2.0
        variables["vc"] = h / 2.0
        // For example, w = 1200 gives wd3 = 400 and wd32 = 37.5.
        for (d in intArrayOf(2, 3, 4, 5, 6, 8, 10, 12, 16, 32)) {
            variables["wd$d"] = w / d.toDouble()
            variables["hd$d"] = h / d.toDouble()
        }
        variables["ss"] = ss
        variables["ls"] = ls
        for (d in intArrayOf(2, 4, 6, 8, 16, 32)) {
            variables["ssd$d"] = ss / d.toDouble()
        }
        // cd* arc quadrants in 60000ths of a degree (OOXML constant-degree guide names).
        variables["cd2"] = 10_800_000.0
        variables["cd4"] = 5_400_000.0
        variables["cd8"] = 2_700_000.0
        variables["3cd4"] = 16_200_000.0
        variables["3cd8"] = 8_100_000.0
        variables["5cd8"] = 13_500_000.0
        variables["7cd8"] = 18_900_000.0
    }

    /** Converts a value expressed in OOXML 60000ths of a degree to radians for trig formulas. */
    public fun ooxmlAngleToRadians(value: Double): Double = Math.toRadians(value / 60000.0)

    /** Defines (or overwrites) a guide variable; non-finite results are stored as 0. */
    public fun define(
        name: String,
        formula: String,
    ) {
        val result = evaluate(formula)
        // abs(NaN) <= MAX_VALUE is false, so NaN and both infinities are stored as 0.0.
        variables[name] = if (abs(result) <= Double.MAX_VALUE) result else 0.0
    }

    /** Resolves a raw operand token to its current value (variable first, then literal). */
    public fun resolve(token: String): Double = variables[token] ?: token.toDoubleOrNull() ?: 0.0

    /** Evaluates one `op a b c` formula; unknown operators give 0. */
    public fun evaluate(formula: String): Double {
        // Trimming stops leading whitespace from producing an empty operator token; a blank
        // formula matches no operator and gives 0.
        val tokens = formula.trim().split(WHITESPACE)
        if (tokens.isEmpty()) return 0.0
        // Missing operands read as 0.0, so "val" alone gives 0.
        val a = if (tokens.size > 1) resolve(tokens[1]) else 0.0
        val b = if (tokens.size > 2) resolve(tokens[2]) else 0.0
        val c = if (tokens.size > 3) resolve(tokens[3]) else 0.0
        // Dividing forms return 0 when c is 0, and at2 answers in 60000ths of a degree: "at2 1 1"
        // gives 2,700,000 (45°).
        return when (tokens[0]) {
            "val" -> a
            "+-" -> a + b - c
            "+/" -> if (c == 0.0) 0.0 else (a + b) / c
            "*/" -> if (c == 0.0) 0.0 else (a * b) / c
            "abs" -> abs(a)
            "sqrt" -> sqrt(max(0.0, a))
            "min" -> min(a, b)
            "max" -> max(a, b)
            "pin" -> if (b < a) a else if (b > c) c else b
            "sin" -> a * sin(ooxmlAngleToRadians(b))
            "cos" -> a * cos(ooxmlAngleToRadians(b))
            "tan" -> a * tan(ooxmlAngleToRadians(b))
            "at2" -> Math.toDegrees(atan2(b, a)) * 60000.0
            "cat2" -> a * cos(atan2(c, b))
            "sat2" -> a * sin(atan2(c, b))
            "?:" -> if (a > 0) b else c
            "mod" -> sqrt(a * a + b * b + c * c)
            else -> 0.0
        }
    }

    public companion object {
        private val WHITESPACE = "\\s+".toRegex()
    }
}
