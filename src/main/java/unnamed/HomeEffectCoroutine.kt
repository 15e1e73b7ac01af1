package unnamed

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshState

@OptIn(ExperimentalMaterial3Api::class)
class HomeEffectCoroutine(private val state: PullToRefreshState) {
    suspend operator fun invoke() {
        // Suspends until animateToThreshold returns, so callers must run it in a coroutine.
        state.animateToThreshold()
    }
}
