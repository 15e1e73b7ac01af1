package unnamed

/**
 * Parses the string as a decimal [Int] number.
 *
 * @return the number or `null` if the input string is not a valid number representation.
 */
public fun String.toIntOrNull(): Int? = toIntOrNull(10)

/**
 * Parses the string as an [Int] number.
 *
 * @param radix the radix used for string representation.
 *
 * @return the number or `null` if the input string is not a valid number representation.
 */
public fun String.toIntOrNull(radix: Int): Int? {
    checkRadix(radix)
    val length = this.length
    if (length == 0) return null

    val first = this[0]

    val start: Int
    val isNegative: Boolean
    val limit: Int
    when {
        // Characters below '0' include '+' and '-'. A sign with no digits after it is rejected.
        first < '0' -> { // Possible sign
            if (length == 1) return null

            start = 1

            when (first) {
                '+' -> {
                    isNegative = false
                    // The limit is negative because the value is built negatively and negated at
                    // the end.
                    limit = -Int.MAX_VALUE
                }
                '-' -> {
                    isNegative = true
                    limit = Int.MIN_VALUE
                }
                else -> return null
            }
        }
        else -> {
            start = 0
            isNegative = false
            limit = -Int.MAX_VALUE
        }
    }

    // The result is accumulated negatively so that Int.MIN_VALUE fits.
    val limitForMaxRadix = (-Int.MAX_VALUE) / 36
    var limitBeforeMul = limitForMaxRadix
    var result = 0

    for (index in start until length) {
        val digit = this[index].digitOf(radix)
        if (digit < 0) {
            return null
        }
        if (result < limitBeforeMul) {
            // Once the exact bound is in use, falling below it again means the next multiply would
            // overflow.
            if (limitBeforeMul != limitForMaxRadix) {
                return null
            }
            limitBeforeMul = limit / radix
            if (result < limitBeforeMul) {
                return null
            }
        }
        result = result * radix
        // This is written as result < limit + digit so that the check itself cannot overflow. For
        // example, "2147483648" fails here on the final digit.
        if (result < limit + digit) {
            return null
        }
        result -= digit
    }

    // "-2147483648" ends at exactly Int.MIN_VALUE and is returned unchanged. A positive result is
    // negated back.
    return if (isNegative) result else -result
}

/**
 * Parses the string as a decimal [Long] number.
 *
 * @return the number or `null` if the input string is not a valid number representation.
 */
public fun String.toLongOrNull(): Long? = toLongOrNull(10)

/**
 * Parses the string as a [Long] number.
 *
 * @param radix the radix used for string representation.
 *
 * @return the number or `null` if the input string is not a valid number representation.
 */
public fun String.toLongOrNull(radix: Int): Long? {
    checkRadix(radix)
    val length = this.length
    if (length == 0) return null

    val first = this[0]

    val start: Int
    val isNegative: Boolean
    val limit: Long
    when {
        first < '0' -> { // Possible sign
            if (length == 1) return null

            start = 1

            when (first) {
                '+' -> {
                    isNegative = false
                    limit = -Long.MAX_VALUE
                }
                '-' -> {
                    isNegative = true
                    limit = Long.MIN_VALUE
                }
                else -> return null
            }
        }
        else -> {
            start = 0
            isNegative = false
            limit = -Long.MAX_VALUE
        }
    }

    // The result is accumulated negatively so that Long.MIN_VALUE fits.
    val limitForMaxRadix = (-Long.MAX_VALUE) / 36
    var limitBeforeMul = limitForMaxRadix
    var result = 0L

    for (index in start until length) {
        val digit = this[index].digitOf(radix)
        if (digit < 0) {
            return null
        }
        if (result < limitBeforeMul) {
            if (limitBeforeMul != limitForMaxRadix) {
                return null
            }
            limitBeforeMul = limit / radix
            if (result < limitBeforeMul) {
                return null
            }
        }
        result = result * radix
        // Written as limit + digit so the comparison cannot overflow. For example,
        // "9223372036854775808" fails on its last digit.
        if (result < limit + digit) {
            return null
        }
        result -= digit
    }

    return if (isNegative) result else -result
}
