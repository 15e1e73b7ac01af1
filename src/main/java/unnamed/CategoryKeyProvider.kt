/*
 * Maps any list index to the fixed key "category", reading that entry first.
 */
package unnamed

private class CategoryKeyProvider(private val entries: List<Map.Entry<Any, *>>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        entries[index]
        return "category"
    }
}
