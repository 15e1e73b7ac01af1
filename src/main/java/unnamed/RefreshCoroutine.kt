/*
 * Suspending action that calls animateToHidden on the given pull-refresh state.
 */
package unnamed

class RefreshCoroutine(private val state: PullRefreshState) {
    suspend operator fun invoke() {
        state.animateToHidden()
    }
}
