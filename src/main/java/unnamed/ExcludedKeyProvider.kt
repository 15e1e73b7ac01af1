/*
 * Maps any list index to the fixed key "excluded", reading that path first.
 */
package unnamed

private class ExcludedKeyProvider(private val excluded: List<String>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        excluded[index]
        return "excluded"
    }
}
