/*
 * Turns a LaTeX-style math string into text by walking it once with one shared cursor. readGroup
 * is the main loop: it copies ordinary characters, recurses into braces, and hands backslash
 * commands to readCommand and _ or ^ scripts to sub. readCommand and sub take their arguments
 * through nextToken, which can reenter readGroup or readCommand. Every method therefore advances
 * the same pos and must run in source order on one instance.
 */
package unnamed

/** Converts LaTeX math markup into plain Unicode text. */
class TexConverter(val source: String) {
    /**
     * Index of the next unread character; it is never reset, so an instance reads its source only
     * once.
     */
    var pos = 0

    fun readGroup(until: Char?): String {
        val out = StringBuilder()
        while (pos < source.length) {
            val c = source[pos]
            // The terminator is consumed so the caller resumes after it; with until null the loop
            // runs to the end of source, and a stray } is skipped.
            if (until != null && c == until) { pos++; break }
            when (c) {
                '{' -> { pos++; out.append(readGroup('}')) }
                '}' -> pos++
                '\\' -> out.append(readCommand())
                '_' -> {
                    // Skip the marker so that nextToken inside sub reads the script argument,
                    // either one character or a braced group.
                    pos++
                    out.append(sub("0123456789+-=()aehijklmnoprstuvx\u03b2\u03b3\u03c1\u03c6\u03c7",
                                   "\u2080\u2081\u2082\u2083\u2084\u2085\u2086\u2087\u2088\u2089\u208a\u208b\u208c\u208d\u208e\u2090\u2091\u2095\u1d62\u2c7c\u2096\u2097\u2098\u2099\u2092\u209a\u1d63\u209b\u209c\u1d64\u1d65\u2093\u1d66\u1d67\u1d68\u1d69\u1d6a",
                                   "_"))
                }
                '^' -> {
                    pos++
                    out.append(sub("0123456789+-=()abcdefghijklmnoprstuvwxyzABDEGHIJKLMNOPRTUVWn\u03b1\u03b2\u03b3\u03b4\u03b5\u03b8\u03b9\u03c6\u03c7",
                                   "\u2070\u00b9\u00b2\u00b3\u2074\u2075\u2076\u2077\u2078\u2079\u207a\u207b\u207c\u207d\u207e\u1d43\u1d47\u1d9c\u1d48\u1d49\u1da0\u1d4d\u02b0\u2071\u02b2\u1d4f\u02e1\u1d50\u207f\u1d52\u1d56\u02b3\u02e2\u1d57\u1d58\u1d5b\u02b7\u02e3\u02b8\u1dbb\u1d2c\u1d2e\u1d30\u1d31\u1d33\u1d34\u1d35\u1d36\u1d37\u1d38\u1d39\u1d3a\u1d3c\u1d3e\u1d3f\u1d40\u1d41\u2c7d\u1d42\u207f\u1d45\u1d5d\u1d5e\u1d5f\u1d4b\u1dbf\u1da5\u1d60\u1d61",
                                   "^"))
                }
                '\n' -> { pos++; out.append(' ') }
                '~' -> { pos++; out.append(' ') }
                '&' -> { pos++; out.append("  ") }
                else -> { out.append(c); pos++ }
            }
        }
        return out.toString()
    }

    fun nextToken(): String {
        // Only spaces are skipped, so a newline counts as a token; at the end of input an empty
        // token is returned.
        while (pos < source.length && source[pos] == ' ') pos++
        if (pos >= source.length) return ""
        return when (val c = source[pos]) {
            '\\' -> readCommand()
            '{' -> { pos++; readGroup('}') }
            else -> { pos++; c.toString() }
        }
    }

    fun readCommand(): String {
        pos++
        if (pos >= source.length) return ""
        if (source[pos] == '\\') { pos++; return "\n" }
        // A non-letter after the backslash, such as \, or \{, is a one-character command: it is
        // looked up in entityMap and otherwise emitted as it is.
        if (!source[pos].isLetter()) {
            val single = source[pos++].toString()
            return entityMap[single] ?: single
        }
        val start = pos
        while (pos < source.length && source[pos].isLetter()) pos++
        val name = source.substring(start, pos)
        when (name) {
            "frac", "dfrac", "tfrac" -> {
                val num = nextToken()
                val den = nextToken()
                // Example: \frac{a+b}{2} reads the tokens "a+b" and "2", which wrapGroup turns
                // into "(a+b)" and "2", joined by U+2044.
                return "${wrapGroup(num)}\u2044${wrapGroup(den)}"
            }
            "sqrt" -> {
                val degree = if (pos < source.length && source[pos] == '[') {
                    val end = source.indexOf(']', pos)
                    // If no ] follows, indexOf returns -1, degree stays null and pos is unchanged,
                    // so the [ itself becomes the radicand token.
                    if (end > pos) { source.substring(pos + 1, end).also { pos = end + 1 } } else null
                } else null
                val radicand = nextToken()
                // Degrees 3 and 4 have their own root signs. Any other degree, such as n in
                // \sqrt[n]{x}, goes through translateChars, or stays raw when that yields null,
                // and is placed before the plain root sign.
                val radical = when (degree) {
                    null -> "\u221a"
                    "3" -> "\u221b"
                    "4" -> "\u221c"
                    else -> (translateChars(degree, "0123456789+-=()abcdefghijklmnoprstuvwxyzABDEGHIJKLMNOPRTUVWn\u03b1\u03b2\u03b3\u03b4\u03b5\u03b8\u03b9\u03c6\u03c7",
                                      "\u2070\u00b9\u00b2\u00b3\u2074\u2075\u2076\u2077\u2078\u2079\u207a\u207b\u207c\u207d\u207e\u1d43\u1d47\u1d9c\u1d48\u1d49\u1da0\u1d4d\u02b0\u2071\u02b2\u1d4f\u02e1\u1d50\u207f\u1d52\u1d56\u02b3\u02e2\u1d57\u1d58\u1d5b\u02b7\u02e3\u02b8\u1dbb\u1d2c\u1d2e\u1d30\u1d31\u1d33\u1d34\u1d35\u1d36\u1d37\u1d38\u1d39\u1d3a\u1d3c\u1d3e\u1d3f\u1d40\u1d41\u2c7d\u1d42\u207f\u1d45\u1d5d\u1d5e\u1d5f\u1d4b\u1dbf\u1da5\u1d60\u1d61") ?: degree
                                      ) + "\u221a"
                }
                return "$radical${wrapGroup(radicand)}"
            }
            "binom" -> {
                val n = nextToken(); val k = nextToken()
                return "C($n, $k)"
            }
            "mathbb" -> {
                val letter = nextToken()
                // Keys have the form mathbb{R}; a letter with no entry is returned unchanged.
                return entityMap["mathbb{$letter}"] ?: letter
            }
            "hat" -> return "${nextToken()}\u0302"
            "bar", "overline" -> return "${nextToken()}\u0305"
            "vec" -> return "${nextToken()}\u20d7"
            "dot" -> return "${nextToken()}\u0307"
            "ddot" -> return "${nextToken()}\u0308"
            "tilde" -> return "${nextToken()}\u0303"
            "text", "mathrm", "mathit", "mathbf", "mathsf", "mathtt", "textit",
            "textrm", "textbf", "operatorname", "bm", "boldsymbol", "mbox", "mathcal",
            "mathfrak", "mathscr", "underline" -> return nextToken()
            "begin", "end" -> { nextToken(); return "" }
            "hline", "label", "nonumber", "notag" -> {
                if (name == "label") nextToken()
                return ""
            }
            else -> return entityMap[name] ?: name
        }
    }

    /**
     * Maps the next token through [from] -> [to]. When it cannot be mapped, returns
     * [marker] followed by the token, in parentheses unless it is a single character.
     */
    fun sub(from: String, to: String, marker: String): String {
        val body = nextToken()
        // If translateChars yields null for the body, x_{ab} gives "_(ab)" and x_q gives "_q".
        return translateChars(body, from, to) ?: if (body.length == 1) "$marker$body" else "$marker($body)"
    }

    /**
     * Only text longer than one character that holds a non-alphanumeric character gets
     * parentheses: "ab" and "x" stay as they are, while "a+b" becomes "(a+b)".
     */
    fun wrapGroup(text: String): String =
        if (text.length > 1 && !text.all { it.isLetterOrDigit() }) "($text)" else text
}
