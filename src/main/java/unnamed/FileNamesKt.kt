/*
 * Makes a string file-name safe in at most 80 characters: letters, digits, '.', '_' and '-' stay,
 * anything else becomes '_', and those three symbols are trimmed from both ends.
 */
package unnamed

public fun String.sanitizeFileName(): String = replaceUnsafeChars(this)

fun replaceUnsafeChars(value: String): String {
    val base = value.take(80)
    return buildString(base.length) {
        for (char in base) {
            append(
                when {
                    char.isLetterOrDigit() -> char
                    char == '.' || char == '_' || char == '-' -> char
                    else -> '_'
                },
            )
        }
    }.trim('.', '_', '-').take(80)
}
