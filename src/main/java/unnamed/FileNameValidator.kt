package unnamed

import java.io.File

/**
 * Checks names typed for new or renamed files and folders, and picks free names in a folder.
 */
object FileNameValidator {
    /** Control characters and the characters shared storage refuses in a name: \ / : * ? " < > | */
    private val illegalChars = Regex("[\\u0000-\\u001f\\\\/:*?\"<>|]")

    /** Longest name, in UTF-8 bytes, that Android file systems accept. */
    private const val MAX_NAME_BYTES = 255

    /** True for a name that can be created as is: not blank, not "." or "..", no illegal character. */
    fun isValidName(name: String): Boolean =
        name.isNotBlank() &&
            name != "." && name != ".." &&
            !illegalChars.containsMatchIn(name) &&
            name.toByteArray(Charsets.UTF_8).size <= MAX_NAME_BYTES

    fun isValid(name: String): Boolean = isValidName(name)

    fun isValidFileName(name: String): Boolean = isValidName(name)

    /**
     * [name] if nothing in [dir] has it yet, otherwise the first free "base (n).ext". A dot counts
     * as the extension separator only past the first character, so ".nomedia" becomes
     * ".nomedia (1)".
     */
    fun uniqueName(dir: String, name: String): String {
        if (!File(dir, name).exists()) return name
        val dot = name.lastIndexOf('.').takeIf { it > 0 } ?: name.length
        val base = name.substring(0, dot)
        val extension = name.substring(dot)
        var n = 1
        while (File(dir, "$base ($n)$extension").exists()) n++
        return "$base ($n)$extension"
    }

    fun availableName(dir: String, name: String): String = uniqueName(dir, name)

    /** A free name in [dir] for a new folder called [name]. */
    fun resolve(dir: String, name: String): String = uniqueName(dir, name)
}
