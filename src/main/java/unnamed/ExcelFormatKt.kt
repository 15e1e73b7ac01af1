/*
 * Turns a numeric value and a spreadsheet-style format code into display text. formatNumber hands
 * off to formatByCode. That function returns null for a missing or non-finite value and sends
 * codes that look like dates to formatDate. Otherwise it reads fraction digits, grouping, percent
 * scaling and a currency symbol off the code and feeds them into a locale NumberFormat.
 * paletteColors is a separate list of six RGB ints.
 */
package unnamed

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToLong

fun formatNumber(value: Double?, formatCode: String?): String? = formatByCode(value, formatCode)

val paletteColors = intArrayOf(
    0x4472C4, 0xED7D31,
    0xA5A5A5, 0xFFC000,
    0x5B9BD5, 0x70AD47
)

private val currencySymbols = listOf('$', '€', '£', '¥', '₹', '₩', '₽', '₺')

/**
 * The serial counts days from 30 December 1899 in UTC, and the fractional part is dropped, so
 * serial 1.9 gives 31 December 1899.
 */
private fun formatDate(serial: Double, code: String): String {
    val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
        clear()
        set(1899, 11, 30)
        add(Calendar.DATE, floor(serial).toInt())
    }
    // The output pattern depends only on which of mmm, y and d appear in the code, so "mmm d"
    // gives "d MMM".
    val pattern = when {
        code.contains("mmm") && code.contains("y") && code.contains("d") -> "d MMM yyyy"
        code.contains("mmm") && code.contains("y") -> "MMM yy"
        code.contains("mmm") && code.contains("d") -> "d MMM"
        code.contains("mmm") -> "MMM"
        code.contains("y") -> "d/M/yyyy"
        else -> "d/M"
    }
    return SimpleDateFormat(pattern, Locale.getDefault()).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }.format(cal.time)
}

private fun isDateCode(code: String): Boolean {
    // Quoted text and bracketed sections are stripped first, so letters inside them cannot make a
    // code look like a date.
    val stripped = Regex("\"[^\"]*\"|\\[[^\\]]*\\]").replace(code, "")
    return stripped.contains("yy") || stripped.contains("mmm") ||
            stripped.contains("dd") || (stripped.contains('d') && stripped.contains('m'))
}

/**
 * The value is rounded to four places and trailing zeros are trimmed: 2.5 becomes "2.5000", then
 * "2.5", so 1, while 3.0 gives 0.
 */
private fun countDecimals(value: Double): Int =
    String.format(Locale.ROOT, "%.4f", abs(value)).trimEnd('0').substringAfter('.', "").length

private fun formatByCode(value: Double?, formatCode: String?): String? {
    value ?: return null
    if (!value.isFinite()) return null
    var code = (formatCode ?: "").trim()
    var prefix = ""
    val isGeneral = code.lowercase(Locale.ROOT) == "general" || code.isEmpty()

    // Date codes (e.g. mm-dd-yy, mmm d, dd/mm/yyyy) → format as date, not number
    val normalizedForDate = code.lowercase(Locale.ROOT)
    if (normalizedForDate.isNotEmpty() && normalizedForDate != "general" && isDateCode(normalizedForDate)) {
        return formatDate(value, normalizedForDate)
    }

    if ('%' in code) {
        prefix = "%"
    }

    // A percent sign anywhere in the code scales the value by 100, so 0.125 with "0.0%" prints as
    // 12.5%.
    val adjusted = if (prefix == "%") value * 100.0 else value
    val decimalCap = 4
    var maxFrac = when {
        formatCode.isNullOrEmpty() || isGeneral -> {
            // For General or empty codes, whole numbers show no fraction and other values show up
            // to four digits.
            val isWholeNumber = abs(adjusted - adjusted.roundToLong()) < 1e-9
            if (isWholeNumber) 0 else min(decimalCap, countDecimals(adjusted))
        }
        '.' in code -> {
            // This counts the run of 0 and # placeholders right after the first dot; for "0.00%"
            // the run "00" gives 2.
            val digitStr = code.substringAfter('.')
            var digits = digitStr
            for (i in digitStr.indices) {
                if (digitStr[i] != '0' && digitStr[i] != '#') {
                    digits = digitStr.substring(0, i)
                    break
                }
            }
            digits.length
        }
        else -> 0
    }

    val fmt = NumberFormat.getNumberInstance(Locale.getDefault()).apply {
        // General codes let trailing zeros drop, while explicit codes pad to exactly maxFrac
        // digits.
        minimumFractionDigits = if (formatCode.isNullOrEmpty() || isGeneral) 0 else maxFrac
        maximumFractionDigits = maxFrac
        // Grouping applies when the code has a comma, or when the code is empty and the magnitude
        // is at least 10000; "General" itself is not empty.
        isGroupingUsed = ',' in code ||
            (code.isEmpty() && abs(adjusted) >= 10000)
    }

    // The first matching symbol is always put in front of the number, wherever it sits in the
    // code.
    val currency = currencySymbols.firstOrNull { it in code }
    val num = fmt.format(adjusted)
    return "${currency ?: ""}$num$prefix"
}
