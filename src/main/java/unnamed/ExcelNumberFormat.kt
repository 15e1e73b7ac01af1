/*
 * Formats a double as text according to a semicolon-separated number format code. `format` picks a
 * section by the value's sign, and `analyzeSection` classifies that section as text, date/time or
 * numeric. Text sections substitute the general rendering for '@'. Date sections go through
 * `formatDate` and `serialToCalendar`. Numeric sections are tokenized and laid out by
 * `formatNumber`, which hands off to `formatFraction`, `layoutDigits` and `formatDigits`.
 * Separators, month and weekday names and the short date pattern are read from the JVM default
 * locale on each call, and the object keeps no mutable state between calls.
 */
package unnamed

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.text.DateFormat
import java.text.DateFormatSymbols
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToLong

object ExcelNumberFormat {
    fun format(code: String, value: Double, date1904: Boolean): String {
        val sections = splitSections(code)
        // Exact zero takes the third section and negatives take the second with the sign removed,
        // because that section supplies its own marks; for example, "0;(0)" with -5 renders "(5)".
        // Otherwise the first section is used, and a negative value is remembered so a minus can
        // be added later.
        val (section, v, negative) = when {
            sections.size >= 3 && value == 0.0 -> Triple(sections[2], 0.0, false)
            sections.size >= 2 && value < 0.0 -> Triple(sections[1], -value, false)
            else -> Triple(sections[0], value, value < 0.0)
        }
        val info = analyzeSection(section)
        if (info.text) {
            // '@' receives the general text of the original value, not of v, and `formatLiteral`
            // then removes quotes, escapes and brackets.
            return formatLiteral(section.replace("@", formatGeneral(value)))
        }
        if (info.date) {
            // A date section cannot show a negative serial, so the value falls back to general
            // form.
            return if (value < 0) formatGeneral(value) else formatDate(section, value, date1904)
        }
        val rendered = formatNumber(section, v)
        // A minus is added only if a nonzero digit survives rounding, so "0.0" with -0.04 prints
        // "0.0" rather than "-0.0".
        return if (negative && rendered.any { it.isDigit() && it != '0' }) "-$rendered" else rendered
    }

    // Splits a format code on ';' outside quotes, brackets and escapes.
    fun splitSections(code: String): List<String> {
        val sections = mutableListOf<String>()
        val current = StringBuilder()
        var inQuotes = false
        var inBrackets = false
        var i = 0
        while (i < code.length) {
            val ch = code[i]
            when {
                // An escape copies both characters, so an escaped ';' stays inside the current
                // section. A backslash in the last position is appended as plain text.
                ch == '\\' && !inQuotes && i + 1 < code.length -> {
                    current.append(ch).append(code[i + 1])
                    i++
                }

                ch == '"' -> {
                    inQuotes = !inQuotes
                    current.append(ch)
                }

                // Brackets do not nest; the next ']' closes whatever bracket is open.
                !inQuotes && ch == '[' -> {
                    inBrackets = true
                    current.append(ch)
                }

                !inQuotes && ch == ']' -> {
                    inBrackets = false
                    current.append(ch)
                }

                !inQuotes && !inBrackets && ch == ';' -> {
                    sections.add(current.toString())
                    current.clear()
                }

                else -> current.append(ch)
            }
            i++
        }
        // The last section is always added, so an empty code yields one empty section and a
        // trailing ';' yields an empty final section; `format` relies on the list never being
        // empty.
        sections.add(current.toString())
        return sections
    }

    class SectionInfo(val date: Boolean, val text: Boolean)

    /**
     * Quoted text and escaped characters are skipped. Any y, m, d, h or s letter, an AM/PM marker,
     * or a bracket made only of h, m and s letters marks the section as a date; '@' marks it as
     * text.
     */
    fun analyzeSection(section: String): SectionInfo {
        /**
         * The marker character stands for the locale short date, so the section is a date without
         * further scanning.
         */
        if ("\u0001" in section) return SectionInfo(date = true, text = false)
        var date = false
        var text = false
        var inQuotes = false
        var i = 0
        while (i < section.length) {
            val ch = section[i]
            when {
                ch == '\\' -> i++
                ch == '"' -> inQuotes = !inQuotes
                inQuotes -> Unit
                ch == '[' -> {
                    val end = section.indexOf(']', i)
                    val bracket = if (end > i) section.substring(i + 1, end).lowercase() else ""
                    // "[hh]" or "[mm]" counts as elapsed time, while "[Red]" and "[$...]" are
                    // ignored.
                    if (bracket.isNotEmpty() && bracket.all { it == 'h' || it == 'm' || it == 's' }) date = true
                    // The index moves to ']' and the shared i++ below steps past it. Without a
                    // closing bracket the index stays put and only '[' is skipped.
                    i = if (end > i) end else i
                }

                // '_' and '*' consume the following character, so a letter used as padding or fill
                // never counts as a date letter.
                ch == '_' || ch == '*' -> i++
                ch == '@' -> text = true
                ch.lowercaseChar() in "ymdhs" -> date = true
                else -> if (section.startsWith("AM/PM", i, ignoreCase = true)) {
                    date = true
                    i += 4
                }
            }
            i++
        }
        /**
         * A section that is both date and text is treated as a date only.
         */
        return SectionInfo(date, text && !date)
    }

    /**
     * A numeric section becomes a flat token list that later code splits at the exponent, the
     * decimal point and the slash.
     */
    sealed interface Token
    class DigitPlaceholder(val kind: Char) : Token
    open class LiteralText(val text: String) : Token
    object DecimalPoint : Token
    object ThousandsSeparator : Token
    /**
     * The percent sign is also a `LiteralText`, so the layout helpers print "%" while
     * `formatNumber` counts these tokens to scale the value.
     */
    object PercentSign : LiteralText("%")
    object SlashSeparator : Token
    class ExponentSign(val plus: Boolean) : Token

    /**
     * The section is read left to right, one token per syntax element. '@' and '*' fills produce
     * nothing, and any other character becomes a one-character literal.
     */
    fun tokenize(section: String): List<Token> {
        val tokens = mutableListOf<Token>()
        var i = 0
        while (i < section.length) {
            val ch = section[i]
            when {
                ch == '"' -> {
                    val end = section.indexOf('"', i + 1)
                    // An unterminated quote takes the rest of the section as literal text.
                    val stop = if (end < 0) section.length else end
                    tokens.add(LiteralText(section.substring(i + 1, stop)))
                    i = stop + 1
                }

                ch == '\\' -> {
                    i++
                    if (i < section.length) tokens.add(LiteralText(section[i].toString()))
                    i++
                }

                ch == '_' -> {
                    tokens.add(LiteralText(" "))
                    // '_' and the character after it become a single space that stands for that
                    // character's width.
                    i += 2
                }

                ch == '*' -> i += 2
                ch == '[' -> {
                    val end = section.indexOf(']', i)
                    val stop = if (end < 0) section.length else end
                    val content = section.substring(i + 1, minOf(stop, section.length))
                    // Only bracket content starting with '$' produces output, namely the text
                    // before the first '-', so "[$ABC-1]" gives "ABC". Colour and condition
                    // brackets are dropped.
                    if (content.startsWith("$")) tokens.add(LiteralText(content.substring(1).substringBefore('-')))
                    i = stop
                    // The index is set to ']' and then steps past it.
                    i++
                }

                ch == '0' || ch == '#' || ch == '?' -> {
                    tokens.add(DigitPlaceholder(ch))
                    i++
                }

                ch == '.' -> {
                    tokens.add(DecimalPoint)
                    i++
                }

                ch == ',' -> {
                    tokens.add(ThousandsSeparator)
                    i++
                }

                ch == '%' -> {
                    tokens.add(PercentSign)
                    i++
                }

                ch == '/' -> {
                    tokens.add(SlashSeparator)
                    i++
                }

                (ch == 'E' || ch == 'e') && i + 1 < section.length && (section[i + 1] == '+' || section[i + 1] == '-') -> {
                    // 'E' is an exponent only when a sign follows; otherwise it becomes a literal.
                    tokens.add(ExponentSign(plus = section[i + 1] == '+'))
                    i += 2
                }

                ch == '@' -> i++
                else -> {
                    tokens.add(LiteralText(ch.toString()))
                    i++
                }
            }
        }
        return tokens
    }

    /**
     * Tokens are split into integer, decimal and exponent parts. The value is scaled by percent
     * signs and trailing commas, normalised for an exponent if there is one, rounded half-up to
     * the decimal placeholder count, and then laid out piece by piece.
     */
    fun formatNumber(section: String, input: Double): String {
        val tokens = tokenize(section)
        if (tokens.none { it is DigitPlaceholder }) {
            // "General" prints the value in general form; the sign is handled by the caller.
            return if (section.contains("General", ignoreCase = true)) {
                formatLiteral(section.replace("General", formatGeneral(abs(input)), ignoreCase = true))
            } else {
                formatLiteral(section)
            }
        }

        var value = input
        // Each '%' multiplies by 100, so "0%" with 0.125 becomes 12.5, which rounds half-up to
        // "13%".
        repeat(tokens.count { it is PercentSign }) { value *= 100.0 }
        // Fractions are handled after percent scaling and skip the rest of this method.
        if (tokens.any { it is SlashSeparator }) return formatFraction(tokens, value)

        val expIndex = tokens.indexOfFirst { it is ExponentSign }
        val mantissaTokens = if (expIndex < 0) tokens else tokens.subList(0, expIndex)
        val exponentTokens = if (expIndex < 0) emptyList() else tokens.subList(expIndex + 1, tokens.size)

        val decimalIndex = mantissaTokens.indexOfFirst { it is DecimalPoint }
        val integerTokens = if (decimalIndex < 0) mantissaTokens else mantissaTokens.subList(0, decimalIndex)
        val decimalTokens = if (decimalIndex < 0) emptyList() else mantissaTokens.subList(decimalIndex + 1, mantissaTokens.size)

        val firstIntDigit = integerTokens.indexOfFirst { it is DigitPlaceholder }
        // Grouping is on only when a comma sits strictly between the first and last integer
        // placeholders, as in "#,##0"; a comma after the last placeholder does not count.
        val grouping = integerTokens.withIndex().any { (i, t) -> t is ThousandsSeparator && i > firstIntDigit && i < integerTokens.indexOfLast { it is DigitPlaceholder } }
        // Each separator right after the last digit placeholder scales by a thousand.
        val groupingTokens = mantissaTokens.drop(mantissaTokens.indexOfLast { it is DigitPlaceholder } + 1).takeWhile { it is ThousandsSeparator }
        // For example, "0.0,," with 1234567 divides by a million and prints "1.2".
        repeat(groupingTokens.size) { value /= 1000.0 }

        var exponent = 0
        // A zero value skips normalisation, so it keeps exponent 0 and "0.00E+00" prints zero. In
        // "0.00E+00" with 12345, exp is 4 and the mantissa is 1.2345, giving "1.23E+04".
        if (expIndex >= 0 && value != 0.0) {
            val intDigits = integerTokens.count { it is DigitPlaceholder }
            val step = maxOf(intDigits, 1)
            var exp = floor(log10(abs(value))).toInt()
            val snap = step > 1 && integerTokens.any { it is DigitPlaceholder && it.kind == '#' }
            exp = if (snap) {
                // With two or more integer placeholders and a '#' among them, the exponent snaps
                // to a multiple of the placeholder count. For "##0.0E+0" with 12345, exp 4 becomes
                // 3 and the mantissa is 12.345, giving "12.3E+3".
                Math.floorDiv(exp, step) * step
            } else {
                // Otherwise each extra '0' integer placeholder lowers the exponent by one, so more
                // digits stay before the point.
                exp - (integerTokens.count { it is DigitPlaceholder && it.kind == '0' }.coerceAtLeast(1) - 1)
            }
            exponent = exp
            value /= 10.0.pow(exponent)
            // A mantissa that rounds up to the next power of ten moves to the next exponent.
            val shift = if (snap) step else 1
            val zeros = integerTokens.count { it is DigitPlaceholder && it.kind == '0' }.coerceAtLeast(1)
            val limit = 10.0.pow(if (snap) step else zeros)
            val places = decimalTokens.count { it is DigitPlaceholder }
            // For example, "0.0E+0" with 9.96 rounds the mantissa to 10.0, which reaches the
            // limit, so the result becomes "1.0E+1".
            if (BigDecimal.valueOf(abs(value)).setScale(places, RoundingMode.HALF_UP).toDouble() >= limit) {
                exponent += shift
                value /= 10.0.pow(shift)
            }
        }

        val decimals = decimalTokens.count { it is DigitPlaceholder }
        // `BigDecimal.valueOf` starts from the shortest decimal text of the double, so 2.675 with
        // "0.00" rounds half-up to "2.68".
        val rendered = BigDecimal.valueOf(abs(value)).setScale(decimals, RoundingMode.HALF_UP).toPlainString()
        var intDigitsText = rendered.substringBefore('.')
        val fracDigitsText = if (decimals > 0) rendered.substringAfter('.', "") else ""
        // A lone zero integer is dropped when no '0' placeholder requires it, so "#.00" with 0.5
        // prints ".50".
        if (intDigitsText == "0" && integerTokens.none { it is DigitPlaceholder && it.kind == '0' }) intDigitsText = ""

        // Grouping and decimal characters come from the default locale, so the same code can print
        // different separators on different machines.
        val symbols = DecimalFormatSymbols.getInstance(Locale.getDefault())
        return buildString {
            append(layoutDigits(integerTokens, intDigitsText, grouping, symbols.groupingSeparator))
            if (decimalIndex >= 0) {
                append(symbols.decimalSeparator)
                append(formatDigits(decimalTokens, fracDigitsText))
            }
            if (expIndex >= 0) {
                append('E')
                if (exponent < 0) {
                    append('-')
                } else if ((tokens[expIndex] as ExponentSign).plus) {
                    append('+')
                }
                // Exponent digits are never grouped; "E+00" pads exponent 4 to "04".
                append(layoutDigits(exponentTokens, abs(exponent).toString(), false, ','))
            }
        }
    }

    /**
     * Fractional digits fill placeholders from the left. Trailing zeros are dropped from the right
     * until a '0' placeholder or a nonzero digit is reached. For example, "0#" with digits "50"
     * shows "5", and a dropped '?' position prints a space.
     */
    fun formatDigits(tokens: List<Token>, digits: String): String {
        val kinds = tokens.filterIsInstance<DigitPlaceholder>().map { it.kind }
        val chars = digits.toCharArray().toMutableList()
        var end = chars.size
        while (end > 0 && chars[end - 1] == '0' && kinds.getOrNull(end - 1) != '0') end--
        val out = StringBuilder()
        var k = 0
        tokens.forEach { token ->
            when (token) {
                is DigitPlaceholder -> {
                    if (k < end) out.append(chars[k]) else if (token.kind == '?') out.append(' ')
                    k++
                }
                is LiteralText -> out.append(token.text)
                else -> Unit
            }
        }
        return out.toString()
    }

    /**
     * Integer digits are placed in one of two ways. With grouping, the digits are padded to the
     * count of '0' placeholders and split into threes from the right. Only literals before the
     * first placeholder and after the last one are kept, so "#,##0" with "1234567" gives
     * "1,234,567".
     */
    fun layoutDigits(tokens: List<Token>, digits: String, grouping: Boolean, separator: Char): String {
        val total = tokens.count { it is DigitPlaceholder }
        if (grouping) {
            val zeros = tokens.count { it is DigitPlaceholder && it.kind == '0' }
            val grouped = digits.padStart(zeros, '0').reversed().chunked(3).joinToString(separator.toString()).reversed()
            val prefix = tokens.takeWhile { it !is DigitPlaceholder }.filterIsInstance<LiteralText>().joinToString("") { it.text }
            val lastDigit = tokens.indexOfLast { it is DigitPlaceholder }
            val suffix = tokens.drop(lastDigit + 1).filterIsInstance<LiteralText>().joinToString("") { it.text }
            return prefix + grouped + suffix
        }
        // Fill placeholders from the right; the leftmost one takes all remaining digits.
        val out = StringBuilder()
        var i = digits.length
        var seen = 0
        tokens.asReversed().forEach { token ->
            when (token) {
                is DigitPlaceholder -> {
                    seen++
                    when {
                        // For example, "00" with "12345" puts "5" in the right placeholder and
                        // "1234" in the left one.
                        seen == total -> if (i > 0) out.insert(0, digits.substring(0, i)).also { i = 0 } else appendPlaceholder(out, token.kind)
                        i > 0 -> out.insert(0, digits[--i])
                        else -> appendPlaceholder(out, token.kind)
                    }
                }
                is LiteralText -> out.insert(0, token.text)
                else -> Unit
            }
        }
        // With no placeholders at all, the digits still appear in front of any literals, so ".00"
        // with 12.5 prints "12.50".
        if (total == 0 && i > 0) out.insert(0, digits)
        return out.toString()
    }

    /**
     * '0' pads with a zero and '?' with a space, while '#' adds nothing.
     */
    fun appendPlaceholder(out: StringBuilder, kind: Char) {
        when (kind) {
            '0' -> out.insert(0, '0')
            '?' -> out.insert(0, ' ')
        }
    }

    /**
     * Case-insensitive matching lets "SS.00" count as fractional seconds too.
     */
    val REGEX_OPTIONS = setOf(RegexOption.IGNORE_CASE)

    /**
     * The whole part of the serial is the day count and the fraction is the time of day. The
     * section is then scanned like a template, and each run of date letters is replaced by its
     * field value.
     */
    fun formatDate(section: String, value: Double, date1904: Boolean): String {
        // "\u0001" stands for the locale's short date pattern.
        if ("\u0001" in section) return formatDate(section.replace("\u0001", localeDatePattern()), value, date1904)
        val hasMillis = Regex("s+\\.0+", REGEX_OPTIONS).containsMatchIn(section)
        val msDigits = Regex("s+\\.(0+)", REGEX_OPTIONS).find(section)?.groupValues?.get(1)?.length ?: 0
        // The divisor is the number of ticks per day: seconds, or tenths, hundredths and so on
        // when the seconds carry decimal zeros.
        val divisor = if (hasMillis) 86400.0 * 10.0.pow(msDigits) else 86400.0
        // Rounding to ticks first lets 1.9999999 roll over to day 2 at 00:00:00 instead of showing
        // 23:59:59.
        val total = (value * divisor).roundToLong()
        // `floorDiv` keeps the remainder non-negative.
        val days = Math.floorDiv(total, divisor.toLong())
        val remainder = total - days * divisor.toLong()
        val divisorLong = if (hasMillis) 10.0.pow(msDigits).toLong() else 1L
        val fractional = remainder / divisorLong
        // `fractional` holds whole seconds into the day, and `millis` holds the leftover
        // sub-second ticks at msDigits precision.
        val millis = remainder % divisorLong

        val calendar = serialToCalendar(days, date1904)
        val year = calendar[Calendar.YEAR]
        val month = calendar[Calendar.MONTH]
        val day = calendar[Calendar.DAY_OF_MONTH]
        val weekday = calendar[Calendar.DAY_OF_WEEK]
        val hour = (fractional / 3600).toInt()
        val minute = (fractional / 60 % 60).toInt()
        val second = (fractional % 60).toInt()
        // Elapsed brackets use time counted from serial zero; "[h]:mm" with 1.25 prints "30:00".
        val totalSeconds = days * 86400 + fractional

        val dateSymbols = DateFormatSymbols.getInstance(Locale.getDefault())
        // Any AM/PM or A/P marker switches hours to a 12-hour clock.
        val hasAmPm = section.contains("AM/PM", true) || section.contains("A/P", true)

        val out = StringBuilder()
        var i = 0
        // This tracks whether an hour was the last time field, so a following 'm' means minutes.
        var afterHour = false
        while (i < section.length) {
            val ch = section[i]
            when {
                ch == '"' -> {
                    val end = section.indexOf('"', i + 1).let { if (it < 0) section.length else it }
                    out.append(section, i + 1, end)
                    // The index lands on the closing quote and the shared i++ steps past it.
                    i = end
                }
                ch == '\\' -> {
                    if (i + 1 < section.length) out.append(section[i + 1])
                    i++
                }
                ch == '_' -> {
                    out.append(' ')
                    i++
                }
                ch == '*' -> i++
                ch == '[' -> {
                    val end = section.indexOf(']', i).let { if (it < 0) section.length else it }
                    val bracket = section.substring(i + 1, end).lowercase()
                    when {
                        bracket.startsWith("h") -> {
                            // The bracket length sets the minimum width, so "[hh]" pads to two
                            // digits. Note that "[mm]" and "[ss]" count whole minutes and seconds,
                            // not what is left after hours.
                            out.append((totalSeconds / 3600).toString().padStart(bracket.length, '0'))
                            afterHour = true
                        }
                        bracket.startsWith("m") -> out.append((totalSeconds / 60).toString().padStart(bracket.length, '0'))
                        bracket.startsWith("s") -> out.append(totalSeconds.toString().padStart(bracket.length, '0'))
                        bracket.startsWith("$") -> out.append(bracket.substring(1).substringBefore('-'))
                    }
                    i = end
                }
                // The locale's AM/PM strings are used; the five-character marker is consumed by i
                // += 4 plus the shared i++.
                section.startsWith("AM/PM", i, true) -> { out.append(if (hour < 12) dateSymbols.amPmStrings[0] else dateSymbols.amPmStrings[1]); i += 4 }
                // "A/P" keeps the letters as written, so "a/p" prints "a" or "p".
                section.startsWith("A/P", i, true) -> { out.append(if (hour < 12) section[i] else section[i + 2]); i += 2 }
                ch.lowercaseChar() in "ydhmse" -> {
                    var j = i
                    // A whole run of the same letter, in any case, is one field, and its length
                    // picks the form.
                    while (j < section.length && section[j].lowercaseChar() == ch.lowercaseChar()) j++
                    val length = j - i
                    when (ch.lowercaseChar()) {
                        'y' -> out.append(if (length <= 2) (year % 100).toString().padStart(2, '0') else year.toString())
                        'd' -> out.append(when (length) {
                            1 -> day.toString()
                            2 -> day.toString().padStart(2, '0')
                            3 -> dateSymbols.shortWeekdays[weekday]
                            else -> dateSymbols.weekdays[weekday]
                        })
                        'h' -> {
                            // 12-hour conversion maps hour 0 to 12 and 13 to 1.
                            val h = if (hasAmPm) ((hour + 11) % 12 + 1) else hour
                            out.append(h.toString().let { if (length >= 2) it.padStart(2, '0') else it })
                            afterHour = true
                        }
                        'm' -> {
                            // "m" means minutes after an hour or before seconds.
                            val laterSeconds = section.substring(j).trimStart(':', ' ', '.')
                            // 'm' followed by seconds, after separators, is read as minutes, as in
                            // "mm:ss".
                            val minuteIsSeconds = laterSeconds.startsWith("s", true) || laterSeconds.startsWith("[s", true)
                            if (afterHour || minuteIsSeconds) {
                                if (length > 2) {
                                    out.append(when (length) {
                                        3 -> dateSymbols.shortMonths[month]
                                        5 -> dateSymbols.months[month].take(1)
                                        else -> dateSymbols.months[month]
                                    })
                                } else {
                                    out.append(minute.toString().let { if (length == 2) it.padStart(2, '0') else it })
                                }
                            } else {
                                out.append(when (length) {
                                    1 -> (month + 1).toString()
                                    2 -> (month + 1).toString().padStart(2, '0')
                                    3 -> dateSymbols.shortMonths[month]
                                    5 -> dateSymbols.months[month].take(1)
                                    else -> dateSymbols.months[month]
                                })
                            }
                        }
                        's' -> {
                            out.append(second.toString().let { if (length >= 2) it.padStart(2, '0') else it })
                            if (hasMillis && section.getOrNull(j) == '.') {
                                val decimal = DecimalFormatSymbols.getInstance(Locale.getDefault()).decimalSeparator
                                // The sub-second ticks are padded to the zero count, so "ss.00"
                                // with 5 hundredths prints ".05".
                                out.append(decimal).append(millis.toString().padStart(msDigits, '0'))
                                // This skips the '.' and its zeros so they are not printed again
                                // as literals.
                                j += 1 + msDigits
                            }
                        }
                        'e' -> out.append(year.toString())
                    }
                    // A year, day or second field ends the hour context, while 'm' and 'e' leave
                    // it as it was.
                    if (ch.lowercaseChar() != 'h') afterHour = afterHour && ch.lowercaseChar() !in "yds"
                    i = j
                    // j already points past the run, so the shared increment is skipped.
                    continue
                }
                else -> out.append(ch)
            }
            i++
        }
        return out.toString()
    }

    // Serials from 60 on are shifted by one day in the 1900 date system.
    fun serialToCalendar(days: Long, date1904: Boolean): Calendar {
        // Working in UTC with cleared fields means only the date fields are set, so time zones and
        // DST cannot move the day.
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { clear() }
        if (date1904) {
            // In the 1904 system serial 0 is 1 January 1904.
            calendar.set(1904, Calendar.JANUARY, 1)
            calendar.add(Calendar.DAY_OF_MONTH, days.toInt())
        } else {
            // With 31 December 1899 as the base, serial 1 is 1 January 1900; serial 61 adds 60
            // days and lands on 1 March 1900.
            calendar.set(1899, Calendar.DECEMBER, 31)
            calendar.add(Calendar.DAY_OF_MONTH, (if (days >= 60) days - 1 else days).toInt())
        }
        return calendar
    }

    /**
     * The value is split into a whole part and a fraction. The fraction is rounded to a fixed
     * denominator or to the closest fraction within the allowed digits, and the result is printed
     * as plain "numerator/denominator" text after any whole part.
     */
    fun formatFraction(tokens: List<Token>, value: Double): String {
        val slash = tokens.indexOfFirst { it is SlashSeparator }
        val afterSlash = tokens.drop(slash + 1)
        // A digit literal right after the slash starts a fixed denominator. Following digit
        // literals and '0' placeholders extend it, so "?/10" reads as 10.
        val suffixLength = if ((afterSlash.firstOrNull() as? LiteralText)?.text?.let { t -> t.isNotEmpty() && t.all { c -> c.isDigit() } } == true) afterSlash.takeWhile { (it is LiteralText && it.text.all { c -> c.isDigit() }) || (it is DigitPlaceholder && it.kind == '0') }.size else 0
        // '0' placeholders count as zero digits when the denominator text is joined.
        val fixedDenominator = afterSlash.take(suffixLength).joinToString("") { if (it is LiteralText) it.text else "0" }.toIntOrNull()
        val actualDenominatorDigits = afterSlash.drop(suffixLength).count { it is DigitPlaceholder }
        // One to four denominator placeholders allow denominators up to 9, 99, 999 or 9999.
        val denominatorDigits = actualDenominatorDigits.coerceIn(1, 4)

        val numeratorTokens = tokens.subList(0, slash)
        // The whole-number part ends at the last non-placeholder token before the slash. In "#
        // ?/?" the space separates '#' from the numerator, while "?/?" has no whole part, so the
        // entire value goes into the fraction.
        val wholeEnd = numeratorTokens.indexOfLast { it !is DigitPlaceholder }.let { it + 1 }
        val wholeTokens = numeratorTokens.subList(0, wholeEnd)
        val hasNumerator = wholeTokens.any { it is DigitPlaceholder }
        // For example, "# ?/?" with 2.75 gives whole 2 and fraction 0.75, which becomes "2 3/4".
        val whole = if (hasNumerator) floor(abs(value)).toLong() else 0L
        val fractional = abs(value) - whole
        val (numerator, denominator) = if (fixedDenominator != null) {
            Pair((fractional * fixedDenominator).roundToLong(), fixedDenominator.toLong())
        } else {
            toFraction(fractional, (10.0.pow(denominatorDigits) - 1.0).toInt())
        }

        val symbols = DecimalFormatSymbols.getInstance(Locale.getDefault())
        // The whole part is printed when it is nonzero or when there is no fraction to show
        // instead.
        val wholeText = if (hasNumerator && (whole != 0L || numerator == 0L)) {
            layoutDigits(wholeTokens.filterIsInstance<DigitPlaceholder>(), whole.toString(), false, symbols.groupingSeparator)
        } else ""
        // A zero numerator prints only the whole part, or "0" if that is empty.
        if (numerator == 0L) return wholeText.ifEmpty { "0" }
        return wholeText + (if (wholeText.isNotEmpty()) " " else "") + "$numerator/$denominator"
    }

    // Closest fraction with a denominator up to maxDenominator.
    fun toFraction(value: Double, maxDenominator: Int): Pair<Long, Long> {
        var best = 0L
        var bestError = Double.MAX_VALUE
        var bestDenominator = 1L
        for (denominator in 1..maxDenominator.coerceAtLeast(1)) {
            val numerator = (value * denominator).roundToLong()
            val error = abs(value - numerator.toDouble() / denominator)
            if (error < bestError - 1e-12) {
                best = numerator
                bestError = error
                bestDenominator = denominator.toLong()
                if (error < 1e-9) break
            }
        }
        return best to bestDenominator
    }

    /**
     * Integers below 1e11 print without a decimal point. Other values of moderate size keep 10
     * significant digits with trailing zeros stripped, so 1/3 prints "0.3333333333". Everything
     * else uses five-decimal scientific notation with '.', for example "1.50000E-05".
     */
    fun formatGeneral(value: Double): String = when {
        value == floor(value) && abs(value) < 1e11 -> value.toLong().toString()
        abs(value) >= 1e-4 && abs(value) < 1e11 -> BigDecimal.valueOf(value).round(MathContext(10)).stripTrailingZeros().toPlainString()
        else -> "%.5E".format(Locale.ROOT, value)
    }

    /**
     * Format syntax is reduced to its literal output: quotes are removed, escapes are resolved,
     * '_x' becomes a space, and '*x' fills and bracket contents are dropped.
     */
    fun formatLiteral(section: String): String {
        val out = StringBuilder()
        var i = 0
        while (i < section.length) {
            when (val ch = section[i]) {
                '_' -> {
                    out.append(' ')
                    i++
                }
                '*' -> i++
                '\\' -> if (i + 1 < section.length) out.append(section[++i])
                '"' -> {
                    val end = section.indexOf('"', i + 1).let { if (it < 0) section.length else it }
                    out.append(section, i + 1, end)
                    i = end
                }
                '[' -> {
                    val end = section.indexOf(']', i).let { if (it < 0) section.length else it }
                    i = end
                }
                else -> out.append(ch)
            }
            i++
        }
        return out.toString()
    }

    // Converts the locale's short date pattern into format-code syntax.
    fun localeDatePattern(): String {
        // A locale whose short date is not a `SimpleDateFormat` falls back to a fixed
        // month/day/year pattern.
        val raw = (DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()) as? SimpleDateFormat)
            ?.toPattern() ?: "M/d/yyyy"
        val out = StringBuilder()
        var i = 0
        while (i < raw.length) {
            val ch = raw[i]
            var j = i
            // Runs of the same pattern letter are converted as one unit.
            while (j < raw.length && raw[j] == ch) j++
            val n = j - i
            // Days and months keep their one- or two-digit width, and the year is always four
            // digits; "dd.MM.yy" becomes "dd.mm.yyyy". Quote characters are dropped, and any other
            // letter is escaped so `formatDate` prints it literally.
            when (ch) {
                'd' -> out.append(if (n >= 2) "dd" else "d")
                'M', 'L' -> out.append(if (n >= 2) "mm" else "m")
                'y' -> out.append("yyyy")
                '\'' -> Unit
                else -> repeat(n) { out.append(if (ch.isLetter()) "\\$ch" else ch) }
            }
            i = j
        }
        return out.toString()
    }

    /**
     * Only the listed ids have codes; any other id returns null.
     */
    fun builtInFormatCode(id: Int): String? = when (id) {
        0 -> "General"
        1 -> "0"
        2 -> "0.00"
        3 -> "#,##0"
        4 -> "#,##0.00"
        // "_)" prints a space in the positive section.
        5 -> "\"\$\"#,##0_);(\"\$\"#,##0)"
        6 -> "\"\$\"#,##0_);[Red](\"\$\"#,##0)"
        7 -> "\"\$\"#,##0.00_);(\"\$\"#,##0.00)"
        8 -> "\"\$\"#,##0.00_);[Red](\"\$\"#,##0.00)"
        9 -> "0%"
        10 -> "0.00%"
        11 -> "0.00E+00"
        12 -> "# ?/?"
        13 -> "# ??/??"
        // These ids map to the locale short-date marker, which `formatDate` expands at format
        // time.
        14, in 27..31, in 50..58 -> "\u0001"
        15 -> "d-mmm-yy"
        16 -> "d-mmm"
        17 -> "mmm-yy"
        18 -> "h:mm AM/PM"
        19 -> "h:mm:ss AM/PM"
        20, 32 -> "h:mm"
        21, 33 -> "h:mm:ss"
        22 -> "\u0001 h:mm"
        37 -> "#,##0 ;(#,##0)"
        38 -> "#,##0 ;[Red](#,##0)"
        39 -> "#,##0.00;(#,##0.00)"
        40 -> "#,##0.00;[Red](#,##0.00)"
        45 -> "mm:ss"
        46 -> "[h]:mm:ss"
        47 -> "mm:ss.0"
        48 -> "##0.0E+0"
        49 -> "@"
        else -> null
    }
}
