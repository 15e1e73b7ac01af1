package unnamed

/** Compares two [Int] values as if they were unsigned. */
fun uintCompare(v1: Int, v2: Int): Int = (v1 xor Int.MIN_VALUE).compareTo(v2 xor Int.MIN_VALUE)

/** Compares two [Long] values as if they were unsigned. */
fun ulongCompare(v1: Long, v2: Long): Int = (v1 xor Long.MIN_VALUE).compareTo(v2 xor Long.MIN_VALUE)

/** Converts the unsigned [Long] value to a [Double] value. */
fun unsignedLongToDouble(value: Long): Double {
    // Splitting off the low 11 bits keeps the high part non-negative; -1 gives (2^53 - 1) * 2048 +
    // 2047.
    return value.ushr(11).toDouble() * (1L shl 11).toDouble() + (value and 0x7ff).toDouble()
}

/** Returns a string representation of [value], read as an unsigned number, in the given [base]. */
fun unsignedLongToString(value: Long, base: Int): String =
    if (value >= 0) {
        value.toString(base)
    } else {
        val radixLong = base.toLong()
        // Halving first makes the dividend non-negative; the correction below adds at most one to
        // the quotient.
        var quotient = (value ushr 1) / radixLong shl 1
        var rem = value - quotient * radixLong
        if (rem >= radixLong) {
            rem -= radixLong
            quotient += 1
        }
        quotient.toString(base) + rem.toString(base)
    }
