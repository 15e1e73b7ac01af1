package unnamed

/**
 * Line diff of two texts for the file compare screen: the shortest edit script (Myers), shown as
 * side-by-side rows where a removed line followed by an added one is one CHANGED row.
 */
object DiffCalculator {

    enum class DiffKind { SAME, CHANGED, ADDED, REMOVED }

    /** One row: the old side's 1-based line number and text (0 and null when the row has no old
     *  line), and the same for the new side. */
    data class DiffLine(
        val kind: DiffKind,
        val oldIndex: Int,
        val oldText: String?,
        val newIndex: Int,
        val newText: String?,
    )

    /** The rows, the count of each kind of change, and whether the search for the shortest script
     *  was cut short (the rest is then compared line by line at equal positions). */
    data class DiffResult(
        val lines: List<DiffLine>,
        val changed: Int,
        val added: Int,
        val removed: Int,
        val truncated: Boolean,
    ) {
        val identical: Boolean get() = changed == 0 && added == 0 && removed == 0
    }

    /** Above this many edits the search stops; it needs memory in proportion to the edits squared. */
    private const val MAX_EDITS = 1_000

    /** Splits on \n, \r\n and \r; a final line break doesn't start another line. */
    fun splitLines(text: String): List<String> {
        if (text.isEmpty()) return emptyList()
        val lines = text.split("\r\n", "\n", "\r")
        return if (lines.last().isEmpty()) lines.dropLast(1) else lines
    }

    fun compare(old: List<String>, new: List<String>): DiffResult {
        // Common head and tail are matched outright, so the search only runs over the middle.
        var start = 0
        while (start < old.size && start < new.size && old[start] == new[start]) start++
        var oldEnd = old.size
        var newEnd = new.size
        while (oldEnd > start && newEnd > start && old[oldEnd - 1] == new[newEnd - 1]) {
            oldEnd--
            newEnd--
        }
        // Edit ops over the middle: 0 = same, -1 = removed, 1 = added.
        val script = shortestScript(old.subList(start, oldEnd), new.subList(start, newEnd))
        val truncated = script == null
        val ops = ArrayList<Int>()
        repeat(start) { ops += 0 }
        if (script != null) {
            ops += script
        } else {
            // Line-by-line at equal positions: pairs that differ become a removal then an addition.
            val common = minOf(oldEnd - start, newEnd - start)
            for (i in 0 until common) {
                if (old[start + i] == new[start + i]) ops += 0 else { ops += -1; ops += 1 }
            }
            repeat(oldEnd - start - common) { ops += -1 }
            repeat(newEnd - start - common) { ops += 1 }
        }
        repeat(old.size - oldEnd) { ops += 0 }
        return buildRows(old, new, ops, truncated)
    }

    /** Myers' O(ND) search; null when more than [MAX_EDITS] edits are needed. */
    private fun shortestScript(a: List<String>, b: List<String>): List<Int>? {
        val n = a.size
        val m = b.size
        if (n == 0) return List(m) { 1 }
        if (m == 0) return List(n) { -1 }
        val max = minOf(n + m, MAX_EDITS)
        val offset = max + 1
        val v = IntArray(2 * max + 3)
        val trace = ArrayList<IntArray>()
        var found = -1
        search@ for (d in 0..max) {
            trace += v.copyOf()
            var k = -d
            while (k <= d) {
                var x = if (k == -d || (k != d && v[offset + k - 1] < v[offset + k + 1])) {
                    v[offset + k + 1]
                } else {
                    v[offset + k - 1] + 1
                }
                var y = x - k
                while (x < n && y < m && a[x] == b[y]) { x++; y++ }
                v[offset + k] = x
                if (x >= n && y >= m) { found = d; break@search }
                k += 2
            }
        }
        if (found < 0) return null
        // Walk back through the saved frontiers to recover the edits.
        val ops = ArrayList<Int>()
        var x = n
        var y = m
        for (d in found downTo 1) {
            val frontier = trace[d]
            val k = x - y
            val prevK = if (k == -d || (k != d && frontier[offset + k - 1] < frontier[offset + k + 1])) k + 1 else k - 1
            val prevX = frontier[offset + prevK]
            val prevY = prevX - prevK
            while (x > prevX && y > prevY) { ops += 0; x--; y-- }
            if (x == prevX) { ops += 1; y-- } else { ops += -1; x-- }
        }
        while (x > 0 && y > 0) { ops += 0; x--; y-- }
        ops.reverse()
        return ops
    }

    private fun buildRows(old: List<String>, new: List<String>, ops: List<Int>, truncated: Boolean): DiffResult {
        val rows = ArrayList<DiffLine>()
        var changed = 0
        var added = 0
        var removed = 0
        var i = 0
        var oi = 0
        var ni = 0
        while (i < ops.size) {
            if (ops[i] == 0) {
                rows += DiffLine(DiffKind.SAME, oi + 1, old[oi], ni + 1, new[ni])
                oi++; ni++; i++
                continue
            }
            // A block of removals and additions: pair them up as changed rows, the rest stand alone.
            val dels = ArrayList<Int>()
            val adds = ArrayList<Int>()
            while (i < ops.size && ops[i] != 0) {
                if (ops[i] < 0) dels += oi++ else adds += ni++
                i++
            }
            val pairs = minOf(dels.size, adds.size)
            for (p in 0 until pairs) {
                rows += DiffLine(DiffKind.CHANGED, dels[p] + 1, old[dels[p]], adds[p] + 1, new[adds[p]])
            }
            for (p in pairs until dels.size) rows += DiffLine(DiffKind.REMOVED, dels[p] + 1, old[dels[p]], 0, null)
            for (p in pairs until adds.size) rows += DiffLine(DiffKind.ADDED, 0, null, adds[p] + 1, new[adds[p]])
            changed += pairs
            removed += dels.size - pairs
            added += adds.size - pairs
        }
        return DiffResult(rows, changed, added, removed, truncated)
    }
}
