/*
 * Keeps keyed AutoCloseable resources for a view model; clearCloseables closes them all first,
 * then runs the onCleared hook for subclasses.
 */
package unnamed

abstract class ClosableViewModel {

    val closeables: CloseableStore? = CloseableStore()

    fun addCloseable(key: String, closeable: AutoCloseable) {
        closeables?.put(key, closeable)
    }
    fun <T : AutoCloseable> getCloseable(key: String): T? = closeables?.get(key)
    fun clearCloseables() {
        closeables?.closeAll()
        onCleared()
    }

    open fun onCleared(): Unit = Unit
}
