/*
 * Resolvable that ignores the map and always returns its fixed value.
 */
package unnamed

data class StaticValueHolder<T>(val value: T) : Resolvable<T> {
    override fun resolve(map: ValueMap): T {
        return value
    }
}
