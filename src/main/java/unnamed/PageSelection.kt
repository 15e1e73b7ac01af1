package unnamed

/**
 * Parses the page list typed in the PDF tools ("1-3, 5, 8", or an order such as "3, 1, 2, 4"):
 * 1-based numbers and ranges separated by commas or spaces, into 0-based page indices in the
 * order written. Numbers outside 1..pageCount and unreadable parts are passed over.
 */
fun parsePageSelection(text: String, pageCount: Int): List<Int> {
    val pages = ArrayList<Int>()
    for (part in text.replace(Regex("\\s*-\\s*"), "-").split(',', ' ', ';').map { it.trim() }.filter { it.isNotEmpty() }) {
        val range = part.split('-').map { it.trim() }
        val from = range.first().toIntOrNull() ?: continue
        val to = if (range.size == 2) range[1].toIntOrNull() ?: continue else from
        if (range.size > 2) continue
        val numbers = if (from <= to) from..to else from downTo to
        numbers.filter { it in 1..pageCount }.forEach { pages += it - 1 }
    }
    return pages
}
