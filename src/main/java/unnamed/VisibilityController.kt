/*
 * Contract for showing, dismissing and resetting visibility. show suspends and takes a
 * MutatePriority, which defaults to Default.
 */
package unnamed

import androidx.compose.foundation.MutatePriority

interface VisibilityController {
    fun reset()
    fun dismiss()

    suspend fun show(mutatePriority: MutatePriority = MutatePriority.Default)
    val isDismissible: Boolean

    fun isVisible(): Boolean
    val visible: cfc<Boolean>
}
