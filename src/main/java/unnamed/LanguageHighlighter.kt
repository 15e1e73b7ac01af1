/*
 * Turns source text into an AnnotatedString of coloured token spans. Each language is a CodeLang
 * built through lang, and byName maps lowercased extensions and language names to them.
 * createHighlightedText reads the text once from left to right. At each position it tries, in
 * turn, a line comment, a block comment, a string, a number and a word, and tokenStyle turns the
 * kind found into a SpanStyle from the NotebookTextStyle. Scanning stops at maxChars, yet the full
 * text is always appended, so a long text's tail gets no token colours. An optional search match
 * is styled last, on top of the tokens.
 */
package unnamed

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight

/**
 * Colours source code by [CodeLang]: comments, strings, numbers, keywords and `@`-words. Used by the
 * text editor, the notebook viewer and the HTML viewer's source mode.
 */
object LanguageHighlighter {

    /**
     * These are the default string delimiters for lang. Because the single quote is included, a
     * char literal such as 'x' is coloured as a string.
     */
    private val cLike = setOf('"', '\'')

    private fun lang(
        keywords: String,
        lineComment: String? = "//",
        blockStart: String? = "/*",
        blockEnd: String? = "*/",
        strings: Set<Char> = cLike,
        ignoreCase: Boolean = false,
        wordChars: Set<Char> = emptySet(),
    ) = CodeLang(lineComment, blockStart, blockEnd, strings, keywords.split(' ').filter { it.isNotEmpty() }.toSet(), ignoreCase, wordChars)

    private val KOTLIN = lang("as break class continue do else false for fun if in interface is null object package return super this throw true try typealias val var when while by catch constructor finally get import init set where override private public internal protected open data sealed enum companion lateinit suspend inline const abstract")
    private val JAVA = lang("abstract boolean break byte case catch char class const continue default do double else enum extends final finally float for if implements import instanceof int interface long native new null package private protected public return short static super switch synchronized this throw throws true false try void volatile while var record")
    private val C = lang("auto break case char const continue default do double else enum extern float for goto if inline int long register return short signed sizeof static struct switch typedef union unsigned void volatile while bool true false nullptr class namespace public private protected template typename virtual new delete using this throw try catch include define")
    private val CS = lang("abstract as base bool break byte case catch char class const continue decimal default delegate do double else enum event false finally float for foreach if in int interface internal is lock long namespace new null object out override private protected public readonly ref return sealed short static string struct switch this throw true try using var virtual void while async await")
    /**
     * Adds the backtick so template literals are coloured as strings. The scan still ends a string
     * at a newline, so a multi-line template is coloured only up to its first line break.
     */
    private val JS = lang("break case catch class const continue debugger default delete do else export extends false finally for function if import in instanceof let new null return super switch this throw true try typeof undefined var void while with yield async await of interface type enum implements", strings = setOf('"', '\'', '`'))
    /**
     * There are no block comment markers, so a triple-quoted docstring is not one string. Each
     * pair of quotes becomes its own string token, and the lines in between are scanned as code.
     */
    private val PYTHON = lang("False None True and as assert async await break class continue def del elif else except finally for from global if import in is lambda nonlocal not or pass raise return try while with yield self", lineComment = "#", blockStart = null, blockEnd = null)
    private val SHELL = lang("if then else elif fi case esac for while until do done in function return exit export local echo", lineComment = "#", blockStart = null, blockEnd = null)
    private val RUBY = lang("alias and begin break case class def do else elsif end ensure false for if in module next nil not or redo rescue retry return self super then true undef unless until when while yield require", lineComment = "#", blockStart = "=begin", blockEnd = "=end")
    private val RUST = lang("as break const continue crate else enum extern false fn for if impl in let loop match mod move mut pub ref return self Self static struct super trait true type unsafe use where while async await dyn")
    private val GO = lang("break case chan const continue default defer else fallthrough for func go goto if import interface map package range return select struct switch type var true false nil", strings = setOf('"', '\'', '`'))
    private val SQL = lang("select from where insert into values update set delete create table drop alter index view join inner outer left right on and or not null primary key foreign references group by order having limit offset as distinct union all case when then else end begin commit", lineComment = "--", ignoreCase = true)
    private val CSS = lang("important media import from to", blockStart = "/*", blockEnd = "*/", lineComment = null)
    /**
     * Built directly with an empty keyword set and no line comment, so no word in markup is ever
     * coloured as a keyword.
     */
    private val MARKUP = CodeLang(null, "<!--", "-->", setOf('"', '\''), emptySet())
    private val JSON = lang("true false null", lineComment = null, blockStart = null, blockEnd = null, strings = setOf('"'))
    private val YAML = lang("true false null yes no on off", lineComment = "#", blockStart = null, blockEnd = null)
    /**
     * wordChars lets '-' and '$' belong to words, and lets '$' start one, so $env and Get-Item are
     * each scanned as a single word. <# and #> mark block comments.
     */
    private val POWERSHELL = lang("begin break catch class continue data do else elseif end exit filter finally for foreach function if in param process return switch throw trap try until while", lineComment = "#", blockStart = "<#", blockEnd = "#>", ignoreCase = true, wordChars = setOf('-', '$'))
    private val R = lang("if else repeat while function for in next break TRUE FALSE NULL Inf NaN NA return library", lineComment = "#", blockStart = null, blockEnd = null)
    /**
     * The #= block marker begins with the # line marker. The scan checks that the block start does
     * not match before taking a line comment, so #= opens a block comment. Lua's --[[ relies on
     * the same check.
     */
    private val JULIA = lang("begin while if for try return break continue function macro quote let local global const do struct module baremodule using import export end else elseif catch finally true false nothing", lineComment = "#", blockStart = "#=", blockEnd = "=#")
    private val LUA = lang("and break do else elseif end false for function if in local nil not or repeat return then true until while", lineComment = "--", blockStart = "--[[", blockEnd = "]]")
    private val PHP = lang("abstract and array as break case catch class const continue declare default do echo else elseif empty endif endforeach endwhile extends final for foreach function global if implements include interface isset namespace new or private protected public require return static switch throw trait try unset use var while null true false")

    /**
     * Keys are lowercase names and extensions, and several share one table. For example, scala,
     * groovy, gradle and dart use JAVA; swift uses C; and toml, ini and properties use YAML.
     */
    private val byName: Map<String, CodeLang> = mapOf(
        "kt" to KOTLIN, "kts" to KOTLIN, "kotlin" to KOTLIN,
        "java" to JAVA, "scala" to JAVA, "groovy" to JAVA, "gradle" to JAVA,
        "c" to C, "h" to C, "cpp" to C, "cc" to C, "cxx" to C, "hpp" to C, "m" to C, "mm" to C, "swift" to C, "dart" to JAVA,
        "cs" to CS,
        "js" to JS, "mjs" to JS, "jsx" to JS, "ts" to JS, "tsx" to JS, "javascript" to JS, "typescript" to JS,
        "py" to PYTHON, "pyw" to PYTHON, "python" to PYTHON,
        "sh" to SHELL, "bash" to SHELL, "zsh" to SHELL,
        "rb" to RUBY, "rs" to RUST, "go" to GO, "sql" to SQL,
        "css" to CSS, "scss" to CSS, "less" to CSS,
        "html" to MARKUP, "htm" to MARKUP, "xhtml" to MARKUP, "xml" to MARKUP, "svg" to MARKUP,
        "json" to JSON, "ipynb" to JSON, "yaml" to YAML, "yml" to YAML, "toml" to YAML, "ini" to YAML, "properties" to YAML,
        "ps1" to POWERSHELL, "r" to R, "jl" to JULIA, "julia" to JULIA, "lua" to LUA, "php" to PHP,
    )

    /** The language for a file extension or a language name; [CodeLang.PLAIN] when unknown. */
    fun language(name: String): CodeLang = byName[name.lowercase().trim()] ?: CodeLang.PLAIN

    /**
     * Uses the same lookup as language. The input is lowercased and trimmed first, so " KT "
     * resolves to KOTLIN.
     */
    fun languageFor(extension: String): CodeLang = language(extension)

    /** Highlights the first [maxChars] characters; any rest is appended uncoloured. */
    fun highlight(text: String, lang: CodeLang, style: NotebookTextStyle, maxChars: Int = 100_000): AnnotatedString =
        createHighlightedText(text, lang, style, null, Color.Unspecified.value.toLong(), 0, Color.Unspecified.value.toLong(), maxChars)

    /**
     * Comments are italic and keywords semibold. Every kind other than 0 to 3, ANNOTATION
     * included, takes the annotation colour.
     */
    internal fun tokenStyle(kind: Int, style: NotebookTextStyle): SpanStyle = when (kind) {
        COMMENT -> SpanStyle(color = style.comment, fontStyle = FontStyle.Italic)
        STRING -> SpanStyle(color = style.string)
        NUMBER -> SpanStyle(color = style.number)
        KEYWORD -> SpanStyle(color = style.keyword, fontWeight = FontWeight.SemiBold)
        else -> SpanStyle(color = style.annotation)
    }

    internal const val COMMENT = 0
    internal const val STRING = 1
    internal const val NUMBER = 2
    internal const val KEYWORD = 3
    internal const val ANNOTATION = 4
}

/**
 * Colours [text] by [codeLang] and marks every case-insensitive occurrence of [selectedMatch]
 * with [textColor] (a packed [Color]), [backgroundColor] and, when it is a weight from 1 to 1000,
 * the font weight [fontFlags].
 */
fun createHighlightedText(
    text: String,
    codeLang: CodeLang,
    style: NotebookTextStyle,
    selectedMatch: String?,
    textColor: Long,
    fontFlags: Int,
    backgroundColor: Long,
    maxChars: Int = 100_000,
): AnnotatedString = buildAnnotatedString {
    // The whole text is appended first, so every span indexes into it; only the first end
    // characters are scanned for tokens.
    append(text)
    // For example, a 150,000-character text with the default maxChars gets token spans in its
    // first 100,000 characters only. The match pass below is not limited this way.
    val end = minOf(text.length, maxChars)
    // When codeLang.isEmpty() is true, no token spans are added and only the match pass runs.
    if (!codeLang.isEmpty()) {
        var i = 0
        fun mark(kind: Int, from: Int, to: Int) =
            addStyle(LanguageHighlighter.tokenStyle(kind, style), from, to)
        // Each branch moves i forward by at least one character, so the loop ends. No branch
        // styles a token past end.
        while (i < end) {
            val c = text[i]
            val line = codeLang.lineComment
            val block = codeLang.blockStart
            when {
                // A line comment starts only if the block marker does not also match at i, so
                // Lua's --[[ or Julia's #= is read as a block. The comment runs up to, but not
                // including, the newline or end.
                line != null && text.startsWith(line, i) && !(block != null && codeLang.blockEnd != null && text.startsWith(block, i)) -> {
                    val stop = text.indexOf('\n', i).let { if (it < 0) end else minOf(it, end) }
                    mark(LanguageHighlighter.COMMENT, i, stop); i = stop
                }
                block != null && codeLang.blockEnd != null && text.startsWith(block, i) -> {
                    val close = text.indexOf(codeLang.blockEnd, i + block.length)
                    val stop = if (close < 0) end else minOf(close + codeLang.blockEnd.length, end)
                    mark(LanguageHighlighter.COMMENT, i, stop); i = stop
                }
                c in codeLang.stringDelims -> {
                    var j = i + 1
                    // A backslash skips the next character, so \" does not close the string. The
                    // scan stops at the same quote or a newline, and stop then takes in that quote
                    // or newline. An unclosed string ends at end.
                    while (j < end && text[j] != c && text[j] != '\n') j += if (text[j] == '\\') 2 else 1
                    val stop = minOf(j + 1, end)
                    mark(LanguageHighlighter.STRING, i, stop); i = stop
                }
                c.isDigit() -> {
                    var j = i + 1
                    // Letters, dots and underscores continue a number, so 0x1F, 3.14f and 1_000
                    // are each one token, while 1e-3 stops before the minus. A digit inside an
                    // identifier never reaches this branch, because the word branch consumes
                    // digits.
                    while (j < end && (text[j].isLetterOrDigit() || text[j] == '.' || text[j] == '_')) j++
                    mark(LanguageHighlighter.NUMBER, i, j); i = j
                }
                c.isLetter() || c == '_' || c == '@' || c in codeLang.wordChars -> {
                    var j = i + 1
                    // '@' can start a word but is not taken inside one, while wordChars may both
                    // start and continue a word.
                    while (j < end && (text[j].isLetterOrDigit() || text[j] == '_' || text[j] in codeLang.wordChars)) j++
                    val word = text.substring(i, j)
                    when {
                        // An @ followed by at least one word character is an annotation. A lone @
                        // falls through to the keyword test.
                        c == '@' && j > i + 1 -> mark(LanguageHighlighter.ANNOTATION, i, j)
                        codeLang.isKeyword(word) -> mark(LanguageHighlighter.KEYWORD, i, j)
                    }
                    i = j
                }
                else -> i++
            }
        }
    }
    // The match pass runs over the whole text after the tokens, so its spans sit on top of theirs.
    if (!selectedMatch.isNullOrEmpty()) {
        // Both colours are unpacked from their Long bits. A fontFlags value outside 1 to 1000
        // gives a null weight, which leaves a keyword's semibold in place.
        val matchStyle = SpanStyle(
            color = Color(textColor.toULong()),
            background = Color(backgroundColor.toULong()),
            fontWeight = if (fontFlags in 1..1000) FontWeight(fontFlags) else null,
        )
        var from = text.indexOf(selectedMatch, 0, ignoreCase = true)
        while (from >= 0) {
            addStyle(matchStyle, from, from + selectedMatch.length)
            // The next search starts after the whole match, so matches never overlap. For example,
            // "aa" in "aaa" marks only 0 to 2.
            from = text.indexOf(selectedMatch, from + selectedMatch.length, ignoreCase = true)
        }
    }
}
