package unnamed

import java.util.ArrayList

/**
 * Parses and writes RFC 4180 CSV (with an auto-detected single-character delimiter, so TSV is
 * parsed natively too) on top of [EncodingCodec]'s byte<->String layer:
 *   - parse: [parse] turns raw file bytes into a row grid + the [CsvFormat] to write it back in.
 *   - write: [serialize] turns the edited grid back into bytes, quoting per the original style.
 *
 * Parsing is character-based (the bytes are decoded to a String first), which is what keeps
 * embedded newlines inside quoted fields from ending a row.
 */
internal object CsvCodec {
    /**
     * Cells past this count in one row are dropped, and the parse is flagged truncated.
     */
    private const val MAX_CELLS_PER_ROW = 1_024

    /**
     * Parsing stops after this many rows.
     */
    private const val MAX_STORED_ROWS = 200_000

    /**
     * Guesses the delimiter by counting candidate characters outside quotes on up to the first 50
     * lines. For each candidate the most common non-zero per-line count is taken; the candidate
     * whose count repeats on the most lines wins, and the count itself breaks ties. Among equal
     * scores the earlier candidate wins, and ',' is used when no candidate appears.
     */
    fun detectDelimiter(text: String): Char {
        // Order matters: on equal score the earlier candidate wins, because only a strictly
        // greater score replaces best.
        val candidates = charArrayOf(',', ';', '\t', '|')
        val perCandidateCounts = Array(candidates.size) { ArrayList<Int>() }
        val currentLine = IntArray(candidates.size)

        var insideQuotes = false
        var completedLines = 0
        var index = 0
        while (index < text.length) {
            val c = text[index]
            when {
                // Doubled quotes toggle twice and leave the state unchanged, so escaping needs no
                // special case here.
                c == '"' -> insideQuotes = !insideQuotes
                insideQuotes -> Unit // a delimiter inside quotes is field content, not a separator
                c == '\n' -> {
                    for (i in candidates.indices) {
                        perCandidateCounts[i].add(currentLine[i])
                        currentLine[i] = 0
                    }
                    // After 50 newline-terminated lines the scan stops, and the line that follows
                    // is not counted.
                    if (++completedLines >= 50) break
                }
                else -> {
                    val candidateIndex = candidates.indexOf(c)
                    if (candidateIndex >= 0) currentLine[candidateIndex]++
                }
            }
            index++
        }
        // Adds the last unterminated line. When text ends in '\n' this adds zeros, which the
        // non-zero filter drops.
        if (completedLines < 50) {
            for (i in candidates.indices) perCandidateCounts[i].add(currentLine[i])
        }

        var best = ','
        var bestScore = -1.0
        for (i in candidates.indices) {
            val nonZero = perCandidateCounts[i].filter { it > 0 }
            if (nonZero.isEmpty()) continue
            // The most frequent per-line count; on equal frequency the count seen first wins.
            val mode = nonZero.groupingBy { it }.eachCount()
                .maxByOrNull { it.value }!!
            // Frequency dominates while counts stay under 1,000. Ten lines with 3 commas score
            // 10003, beating nine lines with 5 semicolons at 9005.
            val score = mode.value * 1_000.0 + mode.key
            if (score > bestScore) {
                bestScore = score
                best = candidates[i]
            }
        }
        return best
    }

    /** Parses [bytes] into a grid plus the format header to re-emit from. Never throws on bad CSV. */
    fun parse(bytes: ByteArray, fileName: String): ParsedCsv {
        val decoded = EncodingCodec.decode(bytes)
        val text = decoded.text
        val delimiter = when {
            // A .tsv name forces tab whatever the content holds.
            fileName.endsWith(".tsv", ignoreCase = true) -> '\t'
            else -> detectDelimiter(text)
        }
        // Checked in this order, so any CRLF in the file makes every row write back with CRLF.
        val newline = when {
            text.contains("\r\n") -> "\r\n"
            text.contains('\n') -> "\n"
            text.contains('\r') -> "\r"
            else -> "\n"
        }

        val rows = ArrayList<List<String>>()
        var field = StringBuilder()
        var row = ArrayList<String>()
        var inQuotes = false
        // finishField resets fieldStarted, but the callers reset fieldWasQuoted after each
        // separator.
        var fieldStarted = false
        var fieldWasQuoted = false
        var quotedFields = 0
        var totalFields = 0
        var rowsTruncated = false

        // Closes the current field into the current row; a row already at the cell cap drops it
        // and marks the result truncated.
        fun finishField(wasQuoted: Boolean) {
            if (row.size < MAX_CELLS_PER_ROW) {
                row.add(field.toString())
            } else {
                rowsTruncated = true
            }
            if (wasQuoted) quotedFields++
            totalFields++
            field = StringBuilder()
            fieldStarted = false
        }

        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                inQuotes -> when {
                    c == '"' -> when {
                        // A doubled quote is one literal quote. A lone quote ends quoting, and any
                        // characters after it join the same field.
                        i + 1 < text.length && text[i + 1] == '"' -> {
                            field.append('"') // escaped quote
                            i++
                        }
                        else -> inQuotes = false // closing quote
                    }
                    else -> field.append(c)
                }
                // A quote after the field has content falls to the else branch and is kept as a
                // literal.
                c == '"' && !fieldStarted -> {
                    // Opening quote at the start of a field: everything up to the next closing
                    // quote is field content (delimiters and newlines included).
                    fieldStarted = true
                    fieldWasQuoted = true
                    inQuotes = true
                }
                c == delimiter -> {
                    finishField(fieldWasQuoted)
                    fieldWasQuoted = false
                }
                // CR, LF and CRLF each end one row. Inside quotes they stay in the field.
                c == '\n' || c == '\r' -> {
                    finishField(fieldWasQuoted)
                    rows.add(row)
                    row = ArrayList()
                    if (c == '\r' && i + 1 < text.length && text[i + 1] == '\n') i++ // consume CRLF
                    if (rows.size >= MAX_STORED_ROWS) {
                        // Truncated only if characters remain after this row's terminator, which
                        // for CRLF is already consumed.
                        rowsTruncated = i + 1 < text.length
                        fieldWasQuoted = false
                        break
                    }
                    fieldWasQuoted = false
                }
                else -> {
                    field.append(c) // includes stray quotes inside an unquoted field
                    fieldStarted = true
                }
            }
            i++
        }

        // Lets serialize end the last row with a newline only when the source did.
        val hasTrailingNewline = text.endsWith("\n") || text.endsWith("\r")
        // Flush a final row that wasn't terminated by a newline.
        if (rows.size < MAX_STORED_ROWS &&
            (field.isNotEmpty() || row.isNotEmpty() || fieldStarted)
        ) {
            // Skipped once the row cap is reached. A trailing newline leaves the field and row
            // empty, so no extra empty row is added.
            finishField(fieldWasQuoted)
            rows.add(row)
        }

        // When every field was quoted, every field is quoted again on write.
        val quoteAll = totalFields > 0 && quotedFields == totalFields

        return ParsedCsv(
            rows,
            CsvFormat(
                delimiter = delimiter,
                newline = newline,
                charset = decoded.charset,
                hasBom = decoded.hasBom,
                quoteAll = quoteAll,
                trailingNewline = hasTrailingNewline,
            ),
            rowsTruncated,
        )
    }

    /** Quotes [value] per RFC 4180 when needed, or always when the file is quote-all. */
    fun quoteField(value: String, format: CsvFormat): String {
        // Leading or trailing spaces also force quoting, beyond the delimiter, quote and
        // line-break cases.
        val needsQuoting = format.quoteAll || value.any {
            it == format.delimiter || it == '"' || it == '\n' || it == '\r'
        } || value.startsWith(' ') || value.endsWith(' ')
        return if (needsQuoting) "\"" + value.replace("\"", "\"\"") + "\"" else value
    }

    /**
     * Serializes [rows] to bytes using [format]'s delimiter, quoting, newline, charset, and BOM.
     * Trailing empty rows and trailing empty cells of each row are left out.
     */
    fun serialize(rows: List<List<String>>, format: CsvFormat): ByteArray {
        val out = buildString {
            // Is -1 when no row has a non-empty cell, so no rows are written.
            val lastRowIndex = rows.indexOfLast { row -> row.any { it.isNotEmpty() } }
            for (r in 0..lastRowIndex) {
                val row = rows[r]
                // Trailing empty cells are dropped. A wholly empty row between content rows writes
                // only its newline.
                val lastCol = row.indexOfLast { it.isNotEmpty() }
                for (c in 0..lastCol) {
                    if (c > 0) append(format.delimiter)
                    append(quoteField(row[c], format))
                }
                // Every row but the last gets a newline. The last gets one only when the source
                // ended with one.
                if (r < lastRowIndex || format.trailingNewline) {
                    append(format.newline)
                }
            }
        }
        return EncodingCodec.encode(out, format.charset, format.hasBom)
    }
}
