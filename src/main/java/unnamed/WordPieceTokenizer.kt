/*
 * Turns text into model input ids. basicTokenize cleans the text and splits it into lowercase,
 * accent-free words, with punctuation and CJK characters as separate tokens. wordPiece maps each
 * word to vocabulary ids by greedy longest match, and encode wraps the ids in [CLS] and [SEP]
 * under a length cap. loadVocabulary builds the tokenizer from a file with one entry per line,
 * whose line index is its id.
 */
package unnamed

import java.io.File
import java.text.Normalizer

class WordPieceTokenizer(
    private val vocabulary: Map<String, Int>,
    private val unknownId: Int,
    private val classificationId: Int,
    private val separatorId: Int,
) {
    companion object {
        /**
         * Character categories treated as control and dropped; tab, newline and carriage return
         * are exempt in isControlChar.
         */
        private val STRIPPED_CHAR_TYPES =
            setOf(
                Character.CONTROL.toInt(),
                Character.FORMAT.toInt(),
                Character.PRIVATE_USE.toInt(),
                Character.SURROGATE.toInt(),
            )
        private val PUNCTUATION_TYPES =
            setOf(
                Character.CONNECTOR_PUNCTUATION.toInt(),
                Character.DASH_PUNCTUATION.toInt(),
                Character.START_PUNCTUATION.toInt(),
                Character.END_PUNCTUATION.toInt(),
                Character.INITIAL_QUOTE_PUNCTUATION.toInt(),
                Character.FINAL_QUOTE_PUNCTUATION.toInt(),
                Character.OTHER_PUNCTUATION.toInt(),
            )

        private val WHITESPACE = "\\s+".toRegex()

        fun loadVocabulary(file: File): WordPieceTokenizer {
            val entries = file.readLines()
            require(entries.isNotEmpty()) { "The installed vocabulary is empty." }
            val vocabulary = HashMap<String, Int>(entries.size)
            // Each line's zero-based index becomes its id; a duplicated line keeps the index of
            // its last occurrence, because later puts overwrite earlier ones.
            entries.forEachIndexed { index, entry -> vocabulary[entry] = index }
            // These are important for encoding so make sure that they are present.
            val unknownId = vocabulary["[UNK]"] ?: error("Vocabulary is missing [UNK].")
            val classificationId = vocabulary["[CLS]"] ?: error("Vocabulary is missing [CLS].")
            val separatorId = vocabulary["[SEP]"] ?: error("Vocabulary is missing [SEP].")
            return WordPieceTokenizer(vocabulary, unknownId, classificationId, separatorId)
        }
    }

    /**
     * Example: "Héllo, World!" becomes the four tokens hello , world ! through lowercasing, then
     * accent stripping, then splitting at each punctuation code point.
     */
    private fun basicTokenize(text: String): List<String> {
        var cleanedText = StringBuilder(text.length)
        var index = 0
        while (index < text.length) {
            val codePoint = text.codePointAt(index)
            // Advances by one or two chars, so a surrogate pair is read as one code point.
            index += Character.charCount(codePoint)
            // Control characters are dropped before whitespace is normalised, so tab, newline and
            // CR must stay exempt from isControlChar, or "a\nb" would join into "ab".
            if (codePoint == 0 || codePoint == 0xFFFD || isControlChar(codePoint)) {
                continue
            }
            if (isWhitespaceChar(codePoint)) {
                cleanedText.append(' ')
            } else if (isCjkChar(codePoint)) {
                // Spaces around each CJK code point make it a word of its own after the whitespace
                // split.
                cleanedText.apply { append(' ').appendCodePoint(codePoint).append(' ') }
            } else {
                cleanedText.appendCodePoint(codePoint)
            }
        }
        return cleanedText.toString()
            .trim()
            .split(WHITESPACE)
            .asSequence()
            .filter(String::isNotEmpty)
            .flatMap { splitOnPunctuation(stripAccents(it.lowercase())).asSequence() }
            .filter(String::isNotBlank)
            .toList()
    }

    /**
     * Each range uses until, so its upper bound is excluded.
     */
    private fun isCjkChar(codePoint: Int): Boolean {
        return (
            (codePoint in 0x4E00 until 0xA000) ||
                (codePoint in 0x3400 until 0x4DC0) ||
                (codePoint in 0x20000 until 0x2A6E0) ||
                (codePoint in 0x2A700 until 0x2B740) ||
                (codePoint in 0x2B740 until 0x2B820) ||
                (codePoint in 0x2B820 until 0x2CEB0) ||
                (codePoint in 0xF900 until 0xFB00) ||
                (codePoint in 0x2F800 until 0x2FA20)
        )
    }

    private fun isControlChar(codePoint: Int): Boolean {
        return (
            // Treat whitespace as non-control characters.
            codePoint != '\t'.code &&
                codePoint != '\n'.code &&
                codePoint != '\r'.code &&
                Character.getType(codePoint) in STRIPPED_CHAR_TYPES
        )
    }

    /**
     * '$' is code 36, inside 33..47, so it splits like punctuation even though its Unicode
     * category is in no PUNCTUATION_TYPES entry.
     */
    private fun isPunctuation(codePoint: Int): Boolean {
        return (
            // Use ASCII values for non-letter/digit chars.
            (codePoint in 33..47) ||
                (codePoint in 58..64) ||
                (codePoint in 91..96) ||
                (codePoint in 123..126) ||
                Character.getType(codePoint) in PUNCTUATION_TYPES
        )
    }

    /**
     * Character.isSpaceChar adds Unicode space separators such as the no-break space, which
     * Character.isWhitespace excludes.
     */
    private fun isWhitespaceChar(codePoint: Int): Boolean {
        // Treat tabs and new lines as whitespace.
        return Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint)
    }

    /**
     * Each punctuation code point becomes a one-character token and the runs between them are kept
     * whole; "a.b" gives a, ., b and "..." gives three "." tokens.
     */
    private fun splitOnPunctuation(token: String): List<String> {
        val tokens = mutableListOf<String>()
        var word = StringBuilder()
        var index = 0
        while (index < token.length) {
            val codePoint = token.codePointAt(index)
            index += Character.charCount(codePoint)
            if (isPunctuation(codePoint)) {
                if (word.isNotEmpty()) {
                    tokens += word.toString()
                    word.clear()
                }
                tokens += String(Character.toChars(codePoint))
            } else {
                word.appendCodePoint(codePoint)
            }
        }
        if (word.isNotEmpty()) {
            tokens += word.toString()
        }
        return tokens
    }

    /**
     * NFD splits an accented letter into base letter plus combining mark, and the marks are
     * dropped, so "é" becomes "e".
     */
    private fun stripAccents(value: String): String {
        return Normalizer.normalize(value, Normalizer.Form.NFD).filterNotTo(StringBuilder()) {
            Character.getType(it) == Character.NON_SPACING_MARK.toInt()
        }.toString()
    }

    /**
     * Greedy longest match first: pieces after the first get a "##" prefix, and end shrinks one
     * char at a time. With "play" and "##ing" in the vocabulary, "playing" yields the ids of play
     * and ##ing.
     */
    private fun wordPiece(token: String): List<Int> {
        // Tokens longer than 100 chars are not searched and map to the single unknown id.
        if (token.length > 100) {
            return listOf(unknownId)
        }
        val tokenIds = mutableListOf<Int>()
        var start = 0
        while (start < token.length) {
            var end = token.length
            // Look for the longest vocabulary entry starting at [start].
            var id: Int? = null
            while (start < end) {
                val substring = (if (start == 0) "" else "##") + token.substring(start, end)
                id = vocabulary[substring]
                if (id != null) {
                    start = end
                    break
                }
                end -= 1
            }
            // If no prefix matches at some position, the whole token becomes one unknown id and
            // any pieces already found are discarded.
            if (id == null) {
                return listOf(unknownId)
            }
            tokenIds += id
        }
        return tokenIds
    }

    /**
     * maxSequenceLength counts [CLS] and [SEP] too; the output is never padded to it.
     */
    fun encode(
        text: String,
        maxSequenceLength: Int = 256,
    ): WordPieceTokenizerOutput {
        require(maxSequenceLength >= 2) { "Sequence length must leave room for [CLS] and [SEP]." }
        val tokenIds = ArrayList<Int>(maxSequenceLength)
        tokenIds += classificationId
        basicTokenize(text).forEach {
            // Room is checked before each word, and take trims that word's pieces so at most
            // maxSequenceLength - 1 ids precede [SEP]; with 4, [CLS] plus two pieces fill it and
            // later words are skipped.
            if (tokenIds.size < maxSequenceLength - 1) {
                tokenIds += wordPiece(it).take(maxSequenceLength - 1 - tokenIds.size)
            }
        }
        tokenIds += separatorId
        // Every position gets attention mask 1 and token type 0 (LongArray starts zeroed), as
        // nothing is padded and there is one segment.
        return WordPieceTokenizerOutput(
            tokenIds = LongArray(tokenIds.size) { tokenIds[it].toLong() },
            attentionMask = LongArray(tokenIds.size) { 1L },
            tokenTypeIds = LongArray(tokenIds.size),
        )
    }
}
