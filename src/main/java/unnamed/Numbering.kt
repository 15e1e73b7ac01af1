package unnamed

/**
 * The list definitions of numbering.xml (`w:abstractNum` levels, `w:num` instances with their
 * overrides) and the running list counters of one rendering pass: [label] advances them, so it is
 * called once per numbered paragraph, in document order.
 */
class Numbering private constructor(
    private val instances: Map<String, Instance>,
) {
    /** One list level: its counter format and label template, and the indents/fonts it gives. */
    class Level(
        val start: Int,
        val numFmt: String,
        val lvlText: String?,
        val suffix: String,
        val isLegal: Boolean,
        val restartAfter: Int?,
        val paragraphProps: ParagraphProperties?,
        val runProps: RunStyle,
    )

    /** A `w:num`: the levels of its abstract definition with its overrides applied. */
    private class Instance(
        val counterKey: String,
        val levels: Map<Int, Level>,
        val startOverrides: Map<Int, Int>,
    )

    // counters per list (abstract definition, or the num itself when it restarts numbering)
    private val counters = HashMap<String, IntArray>()
    private val seenInstances = HashSet<String>()

    fun level(numId: String, ilvl: Int): Level? = instances[numId]?.levels?.get(ilvl)

    /** Advances the counter of [ilvl] in list [numId] and returns that paragraph's label text. */
    fun label(numId: String, ilvl: Int): String? {
        val instance = instances[numId] ?: return null
        val level = instance.levels[ilvl] ?: return null
        val values = counters.getOrPut(instance.counterKey) { IntArray(9) { -1 } }
        // a num with start overrides restarts its counters where it is first used
        if (seenInstances.add(numId)) {
            for ((overridden, start) in instance.startOverrides) if (overridden in 0..8) values[overridden] = start - 1
        }
        if (ilvl in 0..8) {
            values[ilvl] = if (values[ilvl] < 0) level.start else values[ilvl] + 1
            // deeper levels start again (unless one restarts only after a higher level)
            for (deeper in ilvl + 1..8) {
                val restart = instance.levels[deeper]?.restartAfter
                if (restart == null || ilvl <= restart) values[deeper] = -1
            }
        }
        if (level.numFmt == "none") return ""
        val template = level.lvlText ?: return ""
        if (level.numFmt == "bullet") return bulletText(template)
        val out = StringBuilder()
        var i = 0
        while (i < template.length) {
            val ch = template[i]
            if (ch == '%' && i + 1 < template.length && template[i + 1] in '1'..'9') {
                val referenced = template[i + 1] - '1'
                val refLevel = instance.levels[referenced]
                val value = values.getOrNull(referenced)?.takeIf { it >= 0 } ?: refLevel?.start ?: 1
                // a legal-style level shows every referenced level as decimal
                val format = if (level.isLegal) "decimal" else refLevel?.numFmt ?: "decimal"
                out.append(formatNumber(value, format))
                i += 2
            } else {
                out.append(ch)
                i++
            }
        }
        return out.toString()
    }

    private fun bulletText(text: String): String {
        if (text.isEmpty()) return symbolCharToString(text)
        val code = text[0].code
        // symbol-font bullets (private use area) become their Unicode look-alike
        return if (code in 0xF000..0xF0FF) symbolCharToString(text) else text
    }

    companion object {
        private val EMPTY = emptyMap<String, Instance>()

        /** Reads numbering.xml (a document node; null gives no lists) against the theme's colours and fonts. */
        fun readNumbering(root: XNode?, theme: Theme): Numbering {
            val numbering = root?.findChild("numbering") ?: return Numbering(EMPTY)
            val abstracts = HashMap<String, XNode>()
            for (abstractNum in numbering.findChildren("abstractNum")) {
                val id = abstractNum.getAttribute("abstractNumId") ?: continue
                abstracts[id] = abstractNum
            }
            val instances = HashMap<String, Instance>()
            for (num in numbering.findChildren("num")) {
                val numId = num.getAttribute("numId") ?: continue
                val abstractId = num.findChild("abstractNumId")?.getAttribute("val") ?: continue
                val abstractNum = abstracts[abstractId] ?: continue
                val levels = HashMap<Int, Level>()
                for (lvl in abstractNum.findChildren("lvl")) {
                    val ilvl = lvl.getIntAttribute("ilvl") ?: continue
                    levels[ilvl] = readLevel(lvl, theme)
                }
                val startOverrides = HashMap<Int, Int>()
                for (override in num.findChildren("lvlOverride")) {
                    val ilvl = override.getIntAttribute("ilvl") ?: continue
                    override.findChild("lvl")?.let { levels[ilvl] = readLevel(it, theme) }
                    override.findChild("startOverride")?.getIntAttribute("val")?.let { startOverrides[ilvl] = it }
                }
                val key = if (startOverrides.isEmpty()) "abstract:$abstractId" else "num:$numId"
                instances[numId] = Instance(key, levels, startOverrides)
            }
            return Numbering(instances)
        }

        private fun readLevel(lvl: XNode, theme: Theme): Level = Level(
            start = lvl.findChild("start")?.getIntAttribute("val") ?: 0,
            numFmt = lvl.findChild("numFmt")?.getAttribute("val") ?: "decimal",
            lvlText = lvl.findChild("lvlText")?.getAttribute("val"),
            suffix = lvl.findChild("suff")?.getAttribute("val") ?: "tab",
            isLegal = lvl.findChild("isLgl").parseOnOff() == true,
            restartAfter = lvl.findChild("lvlRestart")?.getIntAttribute("val")?.let { it - 1 },
            paragraphProps = lvl.findChild("pPr")?.let { DocxStyleResolver.parseParagraphProps(it, theme) },
            runProps = DocxStyleResolver.parseRunProps(lvl.findChild("rPr"), theme),
        )
    }
}
