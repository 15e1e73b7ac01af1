/*
 * Zero-argument callback for video strips that calls onClick with the index stored at
 * construction.
 */
package unnamed

internal class VideoIndexClickAction(
    private val onClick: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {

    override fun invoke() {
        invokeWithIndex()
    }

    private fun invokeWithIndex() {
        onClick(index)
    }
}
