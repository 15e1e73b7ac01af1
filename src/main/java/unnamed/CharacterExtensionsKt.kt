package unnamed

import java.util.Locale

/**
 * Validates a radix used during string to number conversion.
 *
 * @param radix the radix to validate.
 * @return the [radix].
 *
 * @throws IllegalArgumentException if the [radix] is not in the range 2..36.
 */
internal fun checkRadix(radix: Int): Int {
    require(radix in Character.MIN_RADIX..Character.MAX_RADIX) {
        "radix $radix was not in valid range ${Character.MIN_RADIX..Character.MAX_RADIX}"
    }
    return radix
}

/**
 * Returns the numeric value of this character in the given [radix],
 * or -1 if it is not a digit in that radix.
 */
internal fun Char.digitOf(radix: Int): Int = Character.digit(this, radix)

/**
 * Returns `true` if this character is whitespace or a Unicode space character.
 */
internal inline fun Char.isWhitespaceOrSpaceChar(): Boolean = Character.isWhitespace(this) || Character.isSpaceChar(this)


/**
 * Converts a character to its title case equivalent using the specified [locale] rules.
 *
 * If the upper case form has more than one character, its first character is kept and the rest is
 * lower-cased; if the upper case form equals the root-locale upper case, the Java title case is used.
 */
internal fun Char.titlecaseChar(locale: Locale): String {
    val uppercase = this.uppercaseChar(locale)
    // Multi-character upper forms keep only their first letter upper, e.g. 'ß' gives "SS" and then
    // "Ss".
    val titlecase = if (uppercase.length > 1) {
        // U+0149 keeps its full upper case form instead of lowering the tail.
        if (this == '\u0149') uppercase else uppercase[0] + uppercase.substring(1).lowercase()
    } else {
        // Java title case applies only where the locale form matches root-locale upper case;
        // otherwise the locale form wins, e.g. Turkish 'i' stays "İ".
        if (this.toString().uppercase() == uppercase) Character.toTitleCase(this).toString() else uppercase
    }
    return titlecase
}

/**
 * Converts this character to upper case using the rules of the specified [locale].
 */
internal fun Char.uppercaseChar(locale: Locale): String = this.toString().uppercase(locale)
