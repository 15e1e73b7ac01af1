/*
 * Holds shared empty instances: a ValueInfo built from 0 and an empty LongArray.
 */
package unnamed

internal object EmptyValues {
    internal val EMPTY_INFO = ValueInfo(0)
    internal val EMPTY_LONGS = LongArray(0)
}
