/*
 * No-argument callback that passes the held refresh token to refresh.
 */
package unnamed

import androidx.compose.runtime.MutableIntState

class RefreshAction(private val refreshToken: MutableIntState) : () -> Unit {
    override fun invoke() {
        refresh(refreshToken)
    }
}
