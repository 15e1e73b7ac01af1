package unnamed

/** Spreadsheet column letters: 0 is "A", 25 is "Z", 26 is "AA". */
object ColumnNames {
    /** Zero-based index of [letters] (case ignored), or -1 when they are empty or not letters. */
    fun toIndex(letters: String): Int {
        if (letters.isEmpty()) return -1
        var index = 0
        for (ch in letters.uppercase()) {
            if (ch !in 'A'..'Z') return -1
            index = index * 26 + (ch - 'A' + 1)
        }
        return index - 1
    }

    fun toLetters(index: Int): String {
        val sb = StringBuilder()
        var n = index + 1
        while (n > 0) {
            val rem = (n - 1) % 26
            sb.append('A' + rem)
            n = (n - 1) / 26
        }
        return sb.reverse().toString()
    }
}
