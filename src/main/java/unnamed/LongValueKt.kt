/*
 * Wraps a Long in a ParcelableLong, returned as LongStateHolder.
 */
package unnamed

fun fromPackedLong(value: Long): LongStateHolder {
    val longStateHolder = ParcelableLong(value)
    return longStateHolder
}
