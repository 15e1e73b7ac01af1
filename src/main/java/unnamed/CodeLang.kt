/*
 * Holds one language's comment markers, string delimiters, word characters and keywords; PLAIN
 * sets none of them, so isEmpty is true for it.
 */
package unnamed

data class CodeLang internal constructor(
    val lineComment: String?,
    val blockStart: String?,
    val blockEnd: String?,
    val stringDelims: Set<Char>,
    private val keywords: Set<String>,
    private val ignoreCase: Boolean = false,
    val wordChars: Set<Char> = emptySet()
) {
    fun isEmpty(): Boolean =
        lineComment == null && blockStart == null && keywords.isEmpty() && stringDelims.isEmpty()

    /**
     * Under ignoreCase only the word is lowercased, so the stored keywords must be lowercase to
     * match.
     */
    fun isKeyword(word: String): Boolean =
        if (ignoreCase) word.lowercase() in keywords else word in keywords

    companion object {
        val PLAIN = CodeLang(null, null, null, emptySet(), emptySet())
    }

}
