/*
 * Wraps a raw Long in a LongStateHolder through createLongStateHolder.
 */
package unnamed

fun fromPackedLong(value: Long): LongStateHolder {
    return createLongStateHolder(value)
}
