/*
 * Maps any list index to the fixed key "largest", reading that file first.
 */
package unnamed

private class LargestKeyProvider(private val files: List<FileEntry>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        files[index]
        return "largest"
    }
}
