package unnamed

/**
 * Behaves exactly like RefreshAction: invoking it only calls refresh with the token.
 */
class RefreshRetryAction(private val refreshToken: androidx.compose.runtime.MutableIntState) : () -> Unit {
    override fun invoke() {
        refresh(refreshToken)
    }
}
