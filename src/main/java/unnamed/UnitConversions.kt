/*
 * Converts a Long from one q96 unit to another by calling convert on the target's f().
 */
package unnamed

inline fun convertLong(value: Long, sourceUnit: q96, targetUnit: q96): Long {
    return targetUnit.f().convert(value, sourceUnit.f())
}

/**
 * Has the same body as convertLong, so both give the same results.
 */
inline fun convertLongAlt(value: Long, sourceUnit: q96, targetUnit: q96): Long {
    return targetUnit.f().convert(value, sourceUnit.f())
}
