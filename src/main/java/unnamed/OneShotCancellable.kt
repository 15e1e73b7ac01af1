/*
 * Wraps block so that cancel() runs it only when hq0.d returns false.
 */
package unnamed

class OneShotCancellable(
    private val block: () -> Unit,
) : k72 {
    private val isCancelled = hq0.b(false)

    override fun cancel() {
        val winner = !hq0.d(isCancelled, true)
        if (winner) block()
    }
}
