package unnamed

/**
 * Callable wrapper whose only effect is calling refresh with the shared token.
 */
class RefreshAction(private val refreshToken: androidx.compose.runtime.MutableIntState) : () -> Unit {
    override fun invoke() {
        refresh(refreshToken)
    }
}
