/*
 * Inline wrapper whose clearMap and isMapEmpty delegate to the wrapped uec.
 */
package unnamed

@JvmInline
value class MapHolder<K, V>(val map: uec<Any, Any> = uec(0, 1, null)) {
    fun clearMap() {
        map.k()
    }

    fun isMapEmpty(): Boolean {
        return map.h()
    }
}
