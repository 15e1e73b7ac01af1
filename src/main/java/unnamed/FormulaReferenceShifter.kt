/*
 * Rewrites A1-style cell references in formula text after rows or columns are inserted or deleted.
 * shiftFormula applies each TableChange in list order. Each pass splits the text on double quotes
 * so that string literals keep their text. A regex then finds each reference and either moves its
 * row or column or replaces it with #REF!.
 */
package unnamed

internal object FormulaReferenceShifter {

    /**
     * The lookbehind skips sheet-qualified parts such as Sheet1!A1 and the tails of longer names.
     * The lookahead skips function names such as LOG10(. The groups are column $, letters, row $
     * and digits.
     */
    private val REFERENCE_PATTERN =
        Regex("(?<![A-Za-z0-9_!.$])(\\$?)([A-Za-z]{1,3})(\\$?)(\\d{1,7})(?![A-Za-z0-9_(!])")

    fun shiftFormula(formula: String, ops: List<TableChange>): String {
        var current = formula
        if (ops.isEmpty()) {
            return current
        }
        if (current.isEmpty()) {
            return current
        }
        for (op in ops) {
            current = shiftFormulaOutsideQuotes(current, op)
        }
        return current
    }

    // Odd parts lie inside double quotes and are left untouched
    fun shiftFormulaOutsideQuotes(formula: String, op: TableChange): String {
        val parts = formula.split('"')
        return parts.mapIndexed { index, part ->
            if (index % 2 == 1) {
                part
            } else {
                shiftText(part, op)
            }
        }.joinToString("\"")
    }

    fun shiftText(text: String, op: TableChange) =
        REFERENCE_PATTERN.replace(text) { match -> replaceReference(text, op, match) }

    private fun replaceReference(s: String, op: TableChange, result: MatchResult): CharSequence {
        val row = result.groupValues[4].toIntOrNull()
        val col = ColumnNames.toIndex(result.groupValues[2])
        // 16383 is the highest supported zero-based column index
        if (row === null || col < 0 || col > 16383) {
            return result.value
        } else {
            val rowValue = row - 1
            val first = result.range.first
            val last = result.range.last
            // These flags mark whether the reference starts (followed by ':') or ends (preceded by
            // ':') a range such as A1:B5.
            val after = last + 1 < s.length && s[last + 1] == ':'
            val before = first > 0 && s[first - 1] == ':'

            // When op.isRow is true the row shifts; otherwise the column does.
            var run = if (op.isRow) rowValue else col
            // With op.isAdd true, an index at or past op.at grows by one. Row 5 (index 4) with op.at = 2
            // becomes row 6.
            if (op.isAdd) {
                if (run >= op.at) {
                    run++
                }
            } else if (run > op.at) {
                run--
            } else if (run >= op.at) {
                // The reference sits exactly on a deleted index. A range start keeps its index, a
                // range end moves back one, and a lone reference becomes #REF!. Deleting row index
                // 2 turns A1:A3 into A1:A2 and turns A3 into #REF!.
                if (!after) {
                    if (before) {
                        run--
                    } else {
                        return "#REF!"
                    }
                }
            }
            // A range end at index 0 that is deleted drops to -1 and becomes #REF! here.
            if (run < 0) {
                return "#REF!"
            }
            val targetColumn = if (!op.isRow) run else col
            val targetRow = if (!op.isRow) rowValue else run
            return result.groupValues[1]
                .plus(ColumnNames.toLetters(targetColumn))
                .plus(result.groupValues[3])
                .plus(targetRow + 1)
        }
    }
}
