/*
 * Builds a tokenizer once from two model-pack files, then turns text into CLIP input ids with an
 * all-ones mask. create parses the vocabulary and the merge list into lookup maps, and tokenize
 * hands each byte-mapped word to bpe, which keeps each word's split in a per-instance cache.
 * Construction fails when the vocabulary is empty or lacks the start or end token.
 */
package unnamed

import java.io.File
import org.json.JSONObject

/**
 * CLIP's byte-level BPE tokenizer, read from the model pack's vocab.json and merges.txt: text is
 * cleaned and lowercased, split into words, each word's UTF-8 bytes are mapped to printable
 * characters, merged pair by pair in merge-rank order (the last symbol carries "</w>"), and the
 * ids are wrapped in the start and end tokens, at most 77 in all.
 */
class ClipTokenizer private constructor(
    private val vocabulary: Map<String, Int>,
    private val mergeRanks: Map<Pair<String, String>, Int>,
) {
    /**
     * A vocabulary that is not empty but lacks either special token throws here, while the object
     * is being built.
     */
    private val startId = vocabulary[START_TOKEN] ?: error("Vocabulary is missing $START_TOKEN.")
    private val endId = vocabulary[END_TOKEN] ?: error("Vocabulary is missing $END_TOKEN.")
    /**
     * Keyed by the byte-mapped word; it grows by one entry for each distinct word seen.
     */
    private val cache = HashMap<String, List<String>>()

    fun tokenize(text: String): EncodedClipInput {
        val ids = ArrayList<Long>(MAX_LENGTH)
        ids += startId.toLong()
        val cleaned = WHITESPACE.replace(text, " ").trim().lowercase()
        for (match in WORD_PATTERN.findAll(cleaned)) {
            val word = match.value.toByteArray(Charsets.UTF_8).joinToString("") { BYTE_TO_CHAR[it.toInt() and 0xff].toString() }
            for (piece in bpe(word)) {
                // One slot stays free for the end token, so the result never exceeds 77 ids; later
                // pieces are dropped.
                if (ids.size >= MAX_LENGTH - 1) break
                // A piece missing from the vocabulary is skipped and adds no id.
                ids += (vocabulary[piece] ?: continue).toLong()
            }
        }
        ids += endId.toLong()
        return EncodedClipInput(ids.toLongArray(), LongArray(ids.size) { 1L })
    }

    private fun bpe(word: String): List<String> = cache.getOrPut(word) {
        if (word.isEmpty()) return@getOrPut emptyList()
        var symbols = word.map { it.toString() }.toMutableList()
        // For example, "cat" starts as c, a, t</w>, so merges can tell a word-final symbol apart.
        symbols[symbols.lastIndex] = symbols.last() + "</w>"
        while (symbols.size > 1) {
            var best = -1
            var bestRank = Int.MAX_VALUE
            for (i in 0 until symbols.lastIndex) {
                // The lowest rank, meaning the earliest line in merges.txt, wins.
                val rank = mergeRanks[symbols[i] to symbols[i + 1]] ?: continue
                if (rank < bestRank) { bestRank = rank; best = i }
            }
            if (best < 0) break
            val first = symbols[best]
            val second = symbols[best + 1]
            val merged = ArrayList<String>(symbols.size)
            var i = 0
            while (i < symbols.size) {
                // Every occurrence of the pair is merged, left to right and without overlap, so a,
                // a, a under the pair (a, a) becomes aa, a.
                if (i < symbols.lastIndex && symbols[i] == first && symbols[i + 1] == second) {
                    merged += first + second
                    i += 2
                } else {
                    merged += symbols[i]
                    i++
                }
            }
            symbols = merged
        }
        symbols
    }

    companion object {
        private const val START_TOKEN = "<|startoftext|>"
        private const val END_TOKEN = "<|endoftext|>"
        private const val MAX_LENGTH = 77
        private val WHITESPACE = Regex("\\s+")
        private val WORD_PATTERN = Regex("""'s|'t|'re|'ve|'m|'ll|'d|\p{L}+|\p{N}|[^\s\p{L}\p{N}]+""")

        /** GPT-2's reversible map from each byte to a printable character. */
        private val BYTE_TO_CHAR: CharArray = CharArray(256).also { table ->
            val printable = (33..126) + (161..172) + (174..255)
            var extra = 0
            for (b in 0 until 256) {
                // 188 bytes map to themselves; the other 68 get characters 256 to 323, in byte
                // order.
                table[b] = if (b in printable) b.toChar() else (256 + extra++).toChar()
            }
        }

        fun create(vocabFile: File, mergesFile: File): ClipTokenizer {
            val json = JSONObject(vocabFile.readText(Charsets.UTF_8))
            val vocabulary = HashMap<String, Int>(json.length())
            json.keys().forEach { key -> vocabulary[key] = json.getInt(key) }
            val ranks = HashMap<Pair<String, String>, Int>()
            mergesFile.readLines(Charsets.UTF_8)
                .filter { it.isNotBlank() && !it.startsWith("#version") }
                .forEach { line ->
                    val parts = line.trim().split(' ')
                    // The rank is the count of distinct pairs already read, so a repeated pair
                    // keeps its first rank; lines without exactly two parts are ignored.
                    if (parts.size == 2) ranks.putIfAbsent(parts[0] to parts[1], ranks.size)
                }
            require(vocabulary.isNotEmpty()) { "The installed CLIP vocabulary is empty." }
            return ClipTokenizer(vocabulary, ranks)
        }
    }
}
