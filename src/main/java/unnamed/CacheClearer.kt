/*
 * Exposes ContentSearchEngine.clearCache as a no-argument function value; the superclass holds the
 * receiver along with name and signature metadata.
 */
package unnamed

class CacheClearer(
    receiver: Any
) : FunctionReferenceAdapter(0, receiver, ContentSearchEngine::class.java, "clearCache", "clearCache()V", 0),
    Function0<Unit> {
    fun clearCache() {
        (receiver as ContentSearchEngine).clearCache()
    }

    override fun invoke() {
        clearCache()
    }
}
