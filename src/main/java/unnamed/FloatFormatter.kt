package unnamed

import kotlin.math.floor
import kotlin.math.pow

internal object FloatFormatter {
    fun formatFloat(v: Float, d: Int): String {
        if (v.isNaN()) return "NaN"
        if (v.isInfinite()) return if (v < 0) "-Infinity" else "Infinity"
        // A negative d is treated as 0 digits.
        val digits = d.coerceAtLeast(0)
        val f = 10.0.pow(digits).toFloat()
        // Example: d=0 turns 2.5 into 3 but -2.5 into -2, because halves round toward positive infinity.
        val scaled = v * f
        val truncated = floor(scaled).toInt()
        // Округление: дробная часть от 0.5 даёт следующий шаг
        val rounded = (if (scaled - truncated >= 0.5f) truncated + 1 else truncated) / f
        return if (digits > 0) rounded.toString() else rounded.toInt().toString()
    }
}
