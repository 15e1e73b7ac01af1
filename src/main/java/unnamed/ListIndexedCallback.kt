/*
 * Adapts an (index, element) function into an index-only one by looking up list[index].
 */
package unnamed

class ListIndexedCallback<T>(val block: (Int, T) -> Any?, val list: List<T>) :
    (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return block(index, list[index])
    }
}
