package unnamed

class HomeEffectCoroutine(private val state: PullRefreshState) {
    suspend operator fun invoke() {
        // Suspends until animateToRefresh returns, so callers must run it in a coroutine.
        state.animateToRefresh()
    }
}
