/*
 * No-argument callback that forwards to the view model's pullRefresh.
 */
package unnamed

class PullRefreshFunction(private val viewModel: HomeViewModel) : () -> Unit {
    private fun runPullRefresh() {
        viewModel.pullRefresh()
    }

    override fun invoke() {
        runPullRefresh()
    }
}
