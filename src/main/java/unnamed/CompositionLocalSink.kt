/*
 * Declares a receiver for values bound to CompositionLocal keys.
 */
package unnamed

interface CompositionLocalSink {
    /**
     * Pushes [value] for the CompositionLocal [key].
     */
    fun <T> putValue(key: CompositionLocalKey<T>, value: T)
}
