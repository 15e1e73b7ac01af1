package unnamed

import java.io.IOException

/** English grapheme-to-phoneme conversion engine producing IPA strings.
 *
 * Each word is resolved in this order:
 * 1. **Dictionary lookup** — whole words, with short all-caps words spelled out letter by letter
 * 2. **Morphological decomposition** — inflected forms of dictionary words
 * 3. **Rule-based inference** — context-sensitive letter-to-phoneme rules
 *
 * Additionally supports symbol expansion (%, $, @, #, etc.) and numeric
 * expansion to spoken English form.
 */
object EnglishG2p {

    /** IPA phonemes that span two characters and must be matched as units. */
    private val MULTI_CHAR_PHONEMES = setOf("tʃ", "dʒ", "eɪ", "aɪ", "ɔɪ",
        "aʊ", "oʊ", "iː", "uː", "ɑː", "ɔː", "ɜː",
        "ɪɹ", "ɛɹ", "ʊɹ", "ɜːɹ", "ɑːɹ", "ɔːɹ",
        "juː", "iə")

    // ── Rule-based engine ──────────────────────────────────────────────

    /** Single context-sensitive English letter→IPA rule. */
    private class Rule(
        /** Left context pattern using DSL characters. */
        val left: String,
        /** The grapheme substring to match. */
        val match: String,
        /** Right context pattern using DSL characters. */
        val right: String,
        /** The IPA phoneme output string. */
        val out: String,
    )

    /** All rules in priority order; the first matching rule wins. */
    private val RULES: List<Rule> = listOf(
        // ── Multi-letter sequences (highest priority) ──
        Rule("", "air","", "ɛɹ"),
        Rule("", "are","!", "ɛɹ"),
        Rule("", "ai","", "eɪ"),
        Rule("", "ay","", "eɪ"),
        Rule("", "au","", "ɔː"),
        Rule("", "aw","", "ɔː"),
        Rule("", "alk","", "ɔːk"),
        Rule("", "all","", "ɔːl"),
        Rule("", "ar","", "ɑːɹ"),
        // ── a ──
        Rule("", "a","tion", "eɪ"),
        Rule("", "a","sion", "eɪ"),
        Rule("", "a","ble!", "eɪ"),
        Rule("", "a","Ce!", "eɪ"),
        Rule("", "a","", "æ"),
        // ── b ──
        Rule("m", "b","!", ""),
        Rule("", "bt","!", "t"),
        Rule("", "bb","", "b"),
        Rule("", "b","", "b"),
        // ── c ──
        Rule("", "cia","", "ʃə"),
        Rule("", "cio","", "ʃə"),
        Rule("", "ch","", "tʃ"),
        Rule("", "ck","", "k"),
        Rule("", "cc","", "k"),
        Rule("", "c","e", "s"),
        Rule("", "c","i", "s"),
        Rule("", "c","y", "s"),
        Rule("", "c","", "k"),
        // ── d ──
        Rule("", "dge","", "dʒ"),
        Rule("", "dd","", "d"),
        Rule("", "d","", "d"),
        // ── e ──
        Rule("", "eer","", "ɪɹ"),
        Rule("", "ee","", "iː"),
        Rule("", "ear","", "ɪɹ"),
        Rule("", "ea","", "iː"),
        Rule("", "ei","", "eɪ"),
        Rule("", "eu","", "juː"),
        Rule("", "ew","", "uː"),
        Rule("", "ey","", "eɪ"),
        Rule("!C", "er","C", "ɜːɹ"),
        Rule("", "er","", "ɚ"),
        Rule("", "e","!", ""),
        Rule("", "e","", "ɛ"),
        // ── f ──
        Rule("", "ff","", "f"),
        Rule("", "f","", "f"),
        // ── g ──
        Rule("", "gh","!", ""),
        Rule("", "gn","!", "n"),
        Rule("!", "gn","", "n"),
        Rule("", "gh","", "ɡ"),
        Rule("", "gg","", "ɡ"),
        Rule("", "g","e", "dʒ"),
        Rule("", "g","i", "dʒ"),
        Rule("", "g","y", "dʒ"),
        Rule("", "g","", "ɡ"),
        // ── h ──
        Rule("", "h","", "h"),
        // ── i ──
        Rule("", "igh","", "aɪ"),
        Rule("", "ir","", "ɜːɹ"),
        Rule("", "ie","!", "aɪ"),
        Rule("", "ie","", "iː"),
        Rule("", "i","nd!", "aɪ"),
        Rule("", "i","ght", "aɪ"),
        Rule("", "i","Ce!", "aɪ"),
        Rule("", "i","on", "i"),
        Rule("", "i","", "ɪ"),
        // ── j ──
        Rule("", "j","", "dʒ"),
        // ── k ──
        Rule("!", "kn","", "n"),
        Rule("", "k","", "k"),
        // ── l ──
        Rule("C", "le","!", "əl"),
        Rule("", "ll","", "l"),
        Rule("", "l","", "l"),
        // ── m ──
        Rule("", "mn","!", "m"),
        Rule("", "mm","", "m"),
        Rule("", "m","", "m"),
        // ── n ──
        Rule("", "ng","", "ŋ"),
        Rule("", "nn","", "n"),
        Rule("", "n","", "n"),
        // ── o ──
        Rule("", "oor","", "ʊɹ"),
        Rule("", "our","!", "ɚ"),
        Rule("", "oo","", "uː"),
        Rule("", "oa","", "oʊ"),
        Rule("", "oe","!", "oʊ"),
        Rule("", "oi","", "ɔɪ"),
        Rule("", "oy","", "ɔɪ"),
        Rule("", "ou","", "aʊ"),
        Rule("", "ow","!", "oʊ"),
        Rule("", "ow","", "aʊ"),
        Rule("", "or","", "ɔːɹ"),
        Rule("", "o","ld!", "oʊ"),
        Rule("", "o","st!", "oʊ"),
        Rule("", "o","Ce!", "oʊ"),
        Rule("", "o","", "ɑː"),
        // ── p ──
        Rule("!", "ps","", "s"),
        Rule("", "ph","", "f"),
        Rule("", "pp","", "p"),
        Rule("", "p","", "p"),
        // ── q ──
        Rule("", "qu","", "kw"),
        Rule("", "q","", "k"),
        // ── r ──
        Rule("", "rr","", "ɹ"),
        Rule("", "r","", "ɹ"),
        // ── s ──
        Rule("", "sch","", "sk"),
        Rule("", "sh","", "ʃ"),
        Rule("", "ssion","", "ʃən"),
        Rule("", "sion","", "ʒən"),
        Rule("", "sure","!", "ʒɚ"),
        Rule("", "sc","e", "s"),
        Rule("", "sc","i", "s"),
        Rule("", "ss","", "s"),
        Rule("", "s","", "s"),
        // ── t ──
        Rule("", "tch","", "tʃ"),
        Rule("", "tion","", "ʃən"),
        Rule("", "tial","", "ʃəl"),
        Rule("", "tious","", "ʃəs"),
        Rule("", "ture","!", "tʃɚ"),
        Rule("", "th","", "θ"),
        Rule("", "tt","", "t"),
        Rule("", "t","", "t"),
        // ── u ──
        Rule("", "ur","", "ɜːɹ"),
        Rule("", "ue","", "uː"),
        Rule("", "ui","", "uː"),
        Rule("", "u","Ce!", "uː"),
        Rule("", "u","", "ʌ"),
        // ── v ──
        Rule("", "v","", "v"),
        // ── w ──
        Rule("!", "wr","", "ɹ"),
        Rule("", "wh","", "w"),
        Rule("", "w","", "w"),
        // ── x ──
        Rule("!", "x","", "z"),
        Rule("", "x","", "ks"),
        // ── y ──
        Rule("!", "y","", "j"),
        Rule("", "y","!", "i"),
        Rule("", "y","", "ɪ"),
        // ── z ──
        Rule("", "zz","", "z"),
        Rule("", "z","", "z"),
    )

    /** Grouped rules by first character of the match pattern for fast candidate filtering. */
    private val RULES_BY_FIRST_CHAR = RULES.groupBy { it.match[0] }

    // ── Morphology ─────────────────────────────────────────────────────

    /** Strip a suffix and return the stem, or null if the suffix doesn't match. */
    private fun stripSuffix(word: String, suffix: String): String? {
        // The stem must keep at least two letters. For example, "cats" gives "cat", but "is" with
        // "s" gives null.
        return if (word.length > suffix.length + 1 && word.endsWith(suffix)) {
            word.dropLast(suffix.length)
        } else null
    }

    /** Suffixes that move stress towards the end of the word. */
    private val STRESS_SUFFIXES = listOf(
        "tion",
        "sion",
        "ical",
        "ically",
        "ity",
        "ify",
        "ial",
        "ious",
        "eous",
        "logy",
        "graphy",
        "ometer",
        "ic",
        "ian",
        "ience",
        "ient",
    )

    /** Prefixes that move stress to the second vowel segment. */
    private val PREFIXES = listOf(
        "about", "above", "again", "aboard",
        "be", "de", "re", "un", "in", "im", "en", "em", "ex",
        "con", "com", "pre", "pro", "sub", "ob", "per",
        "ad", "dis", "mis", "trans", "for",
    )

    val LIMIT: Int = 8

    /** Past-tense suffix: /ɪd/, /t/, or /d/ depending on last phoneme. */
    private fun pastTenseSuffix(stemPhonemes: String): String {
        return when {
            // /t/ and /d/ are checked first so they take /ɪd/. For example, "want" gives ɪd,
            // "kiss" gives t and "play" gives d.
            endsWithAny(stemPhonemes, "t", "d") -> "ɪd"
            endsWithAny(stemPhonemes, "p", "k", "f", "θ", "s", "ʃ", "tʃ") -> "t"
            else -> "d"
        }
    }

    /** Plural/3rd-person suffix: /ɪz/, /s/, or /z/ depending on last phoneme. */
    private fun pluralSuffix(stemPhonemes: String): String {
        return when {
            // Sibilants are checked before voiceless stops. For example, a stem ending in "s"
            // gives ɪz, in "t" gives s and in "ɡ" gives z.
            endsWithAny(stemPhonemes, "s", "z", "ʃ", "ʒ", "tʃ", "dʒ") -> "ɪz"
            endsWithAny(stemPhonemes, "p", "t", "k", "f", "θ") -> "s"
            else -> "z"
        }
    }

    private fun endsWithAny(text: String, vararg options: String): Boolean =
        options.any { text.endsWith(it) }

    // ── Helpers ─────────────────────────────────────────────────────────

    /** Check whether a rule's left context pattern matches the letters before [endExclusive], read right to left. */
    private fun matchesLeft(word: String, endExclusive: Int, pattern: String): Boolean {
        // The pattern is read right to left while i walks leftwards; '!' returns at once, so it
        // must be the leftmost pattern character. For example, "!C" requires the word to start
        // with one consonant directly before the match.
        var i = endExclusive - 1
        for (ch in pattern.reversed()) {
            when (ch) {
                '!' -> return i < 0
                '#' -> {
                    if (i >= 0 && isVowel(word[i])) i--
                    else return false
                    while (i >= 0 && isVowel(word[i])) i--
                }
                'C' -> {
                    if (i >= 0 && isConsonant(word[i])) i--
                    else return false
                }
                'V' -> {
                    if (i >= 0 && isVowel(word[i])) i--
                    else return false
                }
                else -> {
                    if (i >= 0 && word[i] == ch) i--
                    else return false
                }
            }
        }
        return true
    }

    /** Check whether a rule's right context pattern matches the letters starting at [from]. */
    private fun matchesRight(word: String, from: Int, pattern: String): Boolean {
        // Mirror of matchesLeft: '!' means end of word and returns at once. For example, "Ce!" on
        // "make" after "a" needs a consonant, then 'e', then the end.
        var i = from
        for (ch in pattern) {
            when (ch) {
                '!' -> return i == word.length
                '#' -> {
                    if (i < word.length && isVowel(word[i])) i++
                    else return false
                    while (i < word.length && isVowel(word[i])) i++
                }
                'C' -> {
                    if (i < word.length && isConsonant(word[i])) i++
                    else return false
                }
                'V' -> {
                    if (i < word.length && isVowel(word[i])) i++
                    else return false
                }
                else -> {
                    if (i < word.length && word[i] == ch) i++
                    else return false
                }
            }
        }
        return true
    }

    /** A word or punctuation token. */
    private data class Token(val value: String, val isPunctuation: Boolean)

    /** Tokenize text into words and punctuation for pronunciation. */
    private fun tokenize(text: String): List<Token> {
        val tokens = ArrayList<Token>()
        var i = 0
        while (i < text.length) {
            val c = text[i]
            // Inner apostrophes stay in the word, while leading and trailing ones are trimmed. A
            // run made only of apostrophes produces no token.
            if (c.isLetter() || c == '\'') {
                var j = i
                while (j < text.length && (text[j].isLetter() || text[j] == '\'')) j++
                val word = text.substring(i, j).trim('\'')
                if (word.isNotEmpty()) tokens += Token(word, isPunctuation = false)
                i = j
            } else if (c == ',' || c == '.' || c == '!' || c == '?' || c == ';' || c == ':') {
                tokens += Token(c.toString(), isPunctuation = true)
                i++
            } else {
                i++
            }
        }
        return tokens
    }

    /** Convert text to IPA phoneme string using the rule-based English G2P engine.
     *
     * Pipeline:
     * 1. Expand symbols (%, $, @, #, &, etc.) to words
     * 2. Expand numbers to spoken English
     * 3. Tokenize words and punctuation
     * 4. For each word: dictionary → inflection → rule-based
     * 5. Punctuation is appended to the preceding word
     * 6. Word boundaries represented by spaces
     */
    @Throws(IOException::class)
    fun pronounce(text: String): String {
        // Symbols and digits must be expanded before tokenizing, because tokenize drops every
        // character that is not a letter, apostrophe or listed punctuation.
        val expanded = expandSymbols(text)
        val tokens = tokenize(expanded)

        val phonemeWords = ArrayList<String>()
        for (token in tokens) {
            if (token.isPunctuation) {
                // Punctuation before the first word has nothing to attach to and is dropped.
                if (phonemeWords.isNotEmpty()) {
                    val lastIdx = phonemeWords.lastIndex
                    val last = phonemeWords.last()
                    // Punctuation is appended with no space. For example, "hello," ends its
                    // phoneme word with ",".
                    phonemeWords[lastIdx] = last + token.value
                }
                continue
            }
            // A word whose lookup returns null is omitted entirely.
            lookupWord(token.value)?.let { phonemeWords += it }
        }

        return phonemeWords.joinToString(" ").trim()
    }

    /** Split text into sentences on sentence-ending punctuation and line breaks.
     * A period after a single letter (as in abbreviations) does not end a sentence. */
    fun splitSentences(text: String): List<String> {
        val sentences = ArrayList<String>()
        val current = StringBuilder()
        for (i in text.indices) {
            val c = text[i]
            current.append(c)
            val isTerminator = c == '\n' || c == '!' || c == '.' || c == '?'
            // A period ends a sentence unless the character before it is a letter that is itself
            // preceded by a non-letter or by the start of the text, so "U.S." is not split but
            // "cat." and "3." are.
            if (isTerminator && (c != '.' || i < 1 || !text[i - 1].isLetter() || (i >= 2 && text[i - 2].isLetter()))) {
                sentences += current.toString()
                current.clear()
            }
        }
        // Trailing text without a terminator still forms a final sentence.
        if (!current.isBlank()) sentences += current.toString()
        // Fragments with no letter or digit, such as "..." or a lone "!", are discarded.
        return sentences.map { it.trim() }
            .filter { it.any { c -> c.isLetterOrDigit() } }
    }

    /** Expand common symbols and currency to spoken words. */
    @Throws(IOException::class)
    private fun expandSymbols(text: String): String {
        val sb = StringBuilder(text.length + 16)
        var i = 0
        var lastWasDollar = false
        while (i < text.length) {
            val c = text[i]
            if (c.isDigit()) {
                var j = i
                // Any comma directly after a digit is taken into the number and removed. For
                // example, "1,000" becomes "1000".
                while (j < text.length && (text[j].isDigit() || text[j] == ',')) j++
                val intPart = text.substring(i, j).replace(",", "")
                var fracPart: String? = null
                // Decimal part
                if (j < text.length && text[j] == '.' && j + 1 < text.length && text[j + 1].isDigit()) {
                    var k = j + 1
                    while (k < text.length && text[k].isDigit()) k++
                    fracPart = text.substring(j + 1, k)
                    j = k
                }
                // Leading zeros are stripped from multi-digit numbers, with all zeros kept as "0".
                // For example, "007" gives "7" and "000" gives "0".
                val cleanInt = if (intPart.length > 1) {
                    val stripped = intPart.trimStart('0')
                    stripped.ifEmpty { "0" }
                } else intPart
                // The surrounding spaces keep number words from fusing with adjacent letters. For
                // example, "v2" becomes "v two".
                sb.append(' ')
                sb.append(NumberToWords.toWords(cleanInt, fracPart))
                sb.append(' ')
                // A pending "$" places its unit word after the amount. For example, "$5" gives
                // "five dollars" and "$1" gives "one dollar", while "$1.50" uses "dollars" because
                // a fraction is present.
                if (lastWasDollar) {
                    sb.append(if (cleanInt == "1" && fracPart == null) "dollar " else "dollars ")
                    lastWasDollar = false
                }
                i = j
            } else if (c == '%') {
                sb.append(" percent ")
                i++
            } else if (c == '$') {
                // An amount follows when the next non-whitespace character is a digit
                var seenDollar = false
                // Whitespace is skipped, so "$ 5" is still treated as an amount. Without a
                // following digit, "dollar" is emitted at once.
                for (ch in text.drop(i + 1)) {
                    if (!ch.isWhitespace()) { seenDollar = ch.isDigit(); break }
                }
                if (seenDollar) lastWasDollar = true
                else sb.append(" dollar ")
                i++
            } else if (c == '&') {
                sb.append(" and ")
                i++
            } else if (c == '@') {
                sb.append(" at ")
                i++
            } else if (c == '+') {
                sb.append(" plus ")
                i++
            } else if (c == '=') {
                sb.append(" equals ")
                i++
            } else if (c == '/') {
                sb.append(" slash ")
                i++
            } else if (c == '\\') {
                sb.append(" backslash ")
                i++
            } else if (c == '#') {
                sb.append(" number ")
                i++
            } else if (c == '*' || c == '_' || c == '~') {
                // Skip formatting characters but add word boundaries
                sb.append(' ')
                i++
            } else if (c == '“' || c == '”') {
                sb.append(' ')
                i++
            } else if (c == '’' || c == '‘') {
                // Curly apostrophes are normalized so tokenize keeps contractions such as "don’t"
                // as one word.
                sb.append('\'')
                i++
            } else if (c == '—' || c == '–') {
                // Dashes become a comma token, which pronounce attaches to the preceding word.
                sb.append(", ")
                i++
            } else {
                sb.append(c)
                i++
            }
        }
        return sb.toString()
    }

    private fun lookupWord(raw: String): String? {
        // The lowercase form is used for lookups; raw keeps the case so all-caps words can be
        // recognized.
        val lower = raw.lowercase()
        if (lower.isEmpty()) return null

        // 1. Dictionary lookup
        WordTables.allWords[lower]?.let { return it }
        // Short all-caps words not in the dictionary are spelled out letter by letter
        if (raw.length in 1..5 && raw.all { it.isUpperCase() } && !WordTables.allWords.containsKey(lower)) {
            // A word is spelled out only if every letter has a name; otherwise it falls through to
            // the later steps.
            val letterWords = lower.mapNotNull { ch ->
                WordTables.letterNames[ch]
            }
            if (letterWords.size == lower.length) return letterWords.joinToString("")
        }
        // A lone "a" becomes the schwa; any other single letter uses its name, or null if it has
        // none.
        if (lower.length == 1) {
            return if (lower == "a") "ə" else WordTables.letterNames[lower[0]]
        }

        // 2. Inflected forms of dictionary words
        inflect(lower)?.let { return it }

        // 3. Rule-based inference — context-sensitive letter→IPA rules
        return assignStress(lower, applyRules(lower))
    }

    /** Handle inflected forms: plurals, past tense, progressive, comparatives. */
    private fun inflect(word: String): String? {
        // Plural: -s
        stripSuffix(word, "s")?.let { stem ->
            if (!stem.endsWith("s") && !stem.endsWith("u")) {
                // Stems ending in "s" or "u" are excluded, so "glass" is not read as "glas" plus a
                // suffix.
                WordTables.allWords[stem]?.let { ph -> return ph + pluralSuffix(ph) }
            }
        }
        // Plural/3rd person -es (boxes, watches)
        stripSuffix(word, "es")?.let { stem ->
            WordTables.allWords[stem]?.let { ph -> return ph + pluralSuffix(ph) }
        }
        // Past tense: -ed
        stripSuffix(word, "ed")?.let { stem ->
            WordTables.allWords[stem]?.let { ph -> return ph + pastTenseSuffix(ph) }
            // Also tries the stem with a restored "e", so "baked" resolves through "bake".
            WordTables.allWords["${stem}e"]?.let { ph -> return ph + pastTenseSuffix(ph) }
        }
        // Progressive: -ing
        stripSuffix(word, "ing")?.let { stem ->
            WordTables.allWords[stem]?.let { ph -> return ph + "ɪŋ" }
            // The same "e" restoration applies here, so "making" resolves through "make".
            WordTables.allWords["${stem}e"]?.let { ph -> return ph + "ɪŋ" }
        }
        // Adverb: -ly
        stripSuffix(word, "ly")?.let { stem ->
            WordTables.allWords[stem]?.let { ph -> return ph + "li" }
        }
        // Comparative/agent: -er
        stripSuffix(word, "er")?.let { stem ->
            WordTables.allWords[stem]?.let { ph -> return ph + "ɚ" }
        }

        return null
    }

    /** Apply context-sensitive letter→IPA rules to a word. */
    private fun applyRules(word: String): List<String> {
        val result = ArrayList<String>()
        var i = 0
        while (i < word.length) {
            // Characters with no rules, such as apostrophes or letters outside a-z, are skipped
            // silently.
            val candidates = RULES_BY_FIRST_CHAR[word[i]]
            if (candidates == null) { i++; continue }
            var matched = false
            // Candidates keep RULES order, so the first rule whose match and both contexts fit
            // wins. For example, "tch" is tried before "th" and "t".
            for (rule in candidates) {
                val ruleLen = rule.match.length
                if (!word.startsWith(rule.match, i)) continue
                if (!matchesLeft(word, i, rule.left)) continue
                if (!matchesRight(word, i + ruleLen, rule.right)) continue
                // An empty output marks silent letters, such as a final "b" after "m", which are
                // consumed without emitting anything.
                if (rule.out.isNotEmpty()) result.addAll(splitPhonemes(rule.out))
                i += ruleLen
                matched = true
                break
            }
            if (!matched) i++
        }
        return result
    }

    /**
     * "y" counts as a vowel for context patterns and stress.
     */
    private fun isVowel(ch: Char): Boolean = ch in "aeiouy"

    /**
     * Only lowercase a-z qualify, so apostrophes and accented letters are neither vowel nor
     * consonant.
     */
    private fun isConsonant(ch: Char): Boolean = ch in 'a'..'z' && ch !in "aeiouy"

    /** Insert primary stress marker (ˈ) at the correct vowel-segment position. */
    private fun assignStress(word: String, phonemes: List<String>): String {
        // Find vowel-segment indices
        val vowelIndices = phonemes.indices.filter { idx ->
            phonemes[idx].any { it in "ɑɐæɔəɚɛɜeɪioʊuʌa" }
        }
        // Without a vowel segment, no stress marker is added.
        if (vowelIndices.isEmpty()) return phonemes.joinToString("")
        if (vowelIndices.size == 1) {
            return insertStress(phonemes, vowelIndices[0], "ˈ")
        }

        // Determine stress position
        val stressVowelOffset = when {
            // The first suffix in list order wins. The stressed offset is vowelCount - weight - 1,
            // clamped to 0. For example, 4 vowel segments with "ity" (weight 2) stresses the
            // second.
            STRESS_SUFFIXES.any { word.endsWith(it) && word.length > it.length + 1 } -> {
                val suffix = STRESS_SUFFIXES.first { word.endsWith(it) && word.length > it.length + 1 }
                maxOf(vowelIndices.size - suffixWeight(suffix) - 1, 0)
            }
            // Prefixes are matched by spelling alone and are only used when no stress suffix
            // matched; a qualifying word is stressed on its second vowel segment.
            PREFIXES.any { word.startsWith(it) && word.length > it.length + 1 } -> 1
            else -> 0
        }

        val targetIdx = vowelIndices.getOrElse(stressVowelOffset) { vowelIndices.last() }
        return insertStress(phonemes, targetIdx, "ˈ")
    }

    /** Number of vowel segments, counted from the end, that a suffix keeps unstressed. */
    private fun suffixWeight(suffix: String): Int {
        return when (suffix) {
            "tion", "sion", "ic", "ial", "ient" -> 1
            "ical", "ity", "ify", "ious", "eous", "logy",
            "graphy", "ian", "ience" -> 2
            "ically", "ometer" -> 3
            else -> 1
        }
    }

    /** Insert a marker before the given vowel segment, moving back over up to two preceding consonant segments. */
    private fun insertStress(phonemes: List<String>, segmentIdx: Int, marker: String): String {
        var targetIdx = segmentIdx
        var walked = 0
        // Moves back over at most two consonant segments, so the marker lands before a syllable
        // onset. For example, s t ɹ iː t gives "sˈtɹiːt". It stops at a vowel segment so the
        // marker never passes the previous syllable's vowel.
        while (targetIdx > 0 && walked < 2) {
            if (phonemes[targetIdx - 1].any { it in "ɑɐæɔəɚɛɜeɪioʊuʌa" }) break
            targetIdx--
            walked++
        }
        val sb = StringBuilder()
        for ((idx, phoneme) in phonemes.withIndex()) {
            if (idx == targetIdx) sb.append(marker)
            sb.append(phoneme)
        }
        return sb.toString()
    }

    /** Split an IPA output string into individual phoneme segments, matching
     * known multi-character sequences first. */
    private fun splitPhonemes(out: String): List<String> {
        val result = ArrayList<String>()
        var i = 0
        while (i < out.length) {
            // Three-character units are tried before two-character ones, so "ɔːɹ" stays one
            // segment rather than "ɔː" and "ɹ". insertStress counts these segments when walking
            // back over consonants.
            val candidate3 = if (i + 2 < out.length) out.substring(i, i + 3) else ""
            val candidate2 = if (i + 1 < out.length) out.substring(i, i + 2) else ""
            when {
                candidate3 in MULTI_CHAR_PHONEMES -> { result.add(candidate3); i += 3 }
                candidate2 in MULTI_CHAR_PHONEMES -> { result.add(candidate2); i += 2 }
                else -> { result.add(out[i].toString()); i++ }
            }
        }
        return result
    }
}
