package unnamed

private val headingPattern = Regex("""^(#{1,6})\s+(.*)$""")
private val rulePattern = Regex("""^\s{0,3}([-*_])(\s*\1){2,}\s*$""")
private val bulletPattern = Regex("""^\s*[-*+]\s+(.*)$""")
private val orderedPattern = Regex("""^\s*(\d{1,9})[.)]\s+(.*)$""")
private val fencePattern = Regex("""^\s*(```+|~~~+)\s*([\w+-]*).*$""")

/**
 * Splits Markdown [text] into [Block]s: headings, paragraphs, list items, tables, rules, fenced
 * code (mermaid and math fences become their own blocks), `$$` math, quotes and blank gaps.
 */
fun markdownToBlocks(text: String): List<Block> {
    val lines = text.replace("\r\n", "\n").replace('\r', '\n').split('\n')
    val blocks = ArrayList<Block>()
    val paragraph = StringBuilder()

    fun flushParagraph() {
        if (paragraph.isNotEmpty()) {
            blocks.add(Block.Paragraph(paragraph.toString()))
            paragraph.clear()
        }
    }

    var i = 0
    while (i < lines.size) {
        val line = lines[i]
        val trimmed = line.trim()
        val fence = fencePattern.matchEntire(line)
        when {
            fence != null -> {
                flushParagraph()
                val marker = fence.groupValues[1]
                val language = fence.groupValues[2].lowercase()
                val body = ArrayList<String>()
                i++
                while (i < lines.size && !lines[i].trim().startsWith(marker)) body.add(lines[i++])
                val content = body.joinToString("\n")
                blocks.add(
                    when (language) {
                        "mermaid" -> Block.Mermaid(content)
                        "math", "latex", "tex" -> Block.Math(content)
                        else -> Block.Code(content)
                    },
                )
            }
            trimmed.startsWith("$$") -> {
                flushParagraph()
                val rest = trimmed.removePrefix("$$")
                if (rest.endsWith("$$") && rest.length >= 2) {
                    blocks.add(Block.Math(rest.removeSuffix("$$").trim()))
                } else {
                    val body = StringBuilder(rest)
                    i++
                    while (i < lines.size && !lines[i].trim().endsWith("$$")) body.append('\n').append(lines[i++])
                    if (i < lines.size) body.append('\n').append(lines[i].trim().removeSuffix("$$"))
                    blocks.add(Block.Math(body.toString().trim()))
                }
            }
            trimmed.isEmpty() -> {
                flushParagraph()
                if (blocks.isNotEmpty() && blocks.last() != Block.Blank) blocks.add(Block.Blank)
            }
            headingPattern.matches(trimmed) -> {
                flushParagraph()
                val match = headingPattern.matchEntire(trimmed)!!
                blocks.add(Block.Heading(match.groupValues[1].length, match.groupValues[2].trimEnd('#').trim()))
            }
            rulePattern.matches(line) -> {
                flushParagraph()
                blocks.add(Block.Rule)
            }
            i + 1 < lines.size && isTableHeader(line, lines[i + 1]) -> {
                flushParagraph()
                val header = splitTableRow(line)
                val aligns = parseTableAlignments(lines[i + 1])
                val rows = ArrayList<List<String>>()
                i += 2
                while (i < lines.size && '|' in lines[i] && lines[i].isNotBlank()) rows.add(splitTableRow(lines[i++]))
                blocks.add(Block.Table(header, aligns, rows))
                continue
            }
            trimmed.startsWith(">") -> {
                flushParagraph()
                val quote = ArrayList<String>()
                while (i < lines.size && lines[i].trim().startsWith(">")) {
                    quote.add(lines[i].trim().removePrefix(">").trim())
                    i++
                }
                blocks.add(Block.Quote(quote.joinToString("\n")))
                continue
            }
            bulletPattern.matches(line) -> {
                flushParagraph()
                blocks.add(Block.Bullet(bulletPattern.matchEntire(line)!!.groupValues[1].trim(), false, 0))
            }
            orderedPattern.matches(line) -> {
                flushParagraph()
                val match = orderedPattern.matchEntire(line)!!
                blocks.add(Block.Bullet(match.groupValues[2].trim(), true, match.groupValues[1].toInt()))
            }
            else -> {
                if (paragraph.isNotEmpty()) paragraph.append(' ')
                paragraph.append(trimmed)
            }
        }
        i++
    }
    flushParagraph()
    if (blocks.lastOrNull() == Block.Blank) blocks.removeAt(blocks.lastIndex)
    return blocks
}
