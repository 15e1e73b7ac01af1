/*
 * Retry callback: each call hands the stored token to refresh.
 */
package unnamed

import androidx.compose.runtime.MutableIntState

class RefreshRetryAction(private val refreshToken: MutableIntState) : () -> Unit {
    override fun invoke() {
        refresh(refreshToken)
    }
}
