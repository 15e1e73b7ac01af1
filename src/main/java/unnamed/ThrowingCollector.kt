/*
 * Collector that rethrows the stored throwable on every emission.
 */
package unnamed

class ThrowingCollector(private val e: Throwable) : ek7<Any?> {
    override suspend fun c(value: Any?) {
        throw e
    }
}
