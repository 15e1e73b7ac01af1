/*
 * Combines Density unit conversions with a suspending yes-or-no confirmation query.
 */
package unnamed

import androidx.compose.ui.unit.Density

interface AsyncBooleanProvider : Density {
    suspend fun isConfirmed(): Boolean
}
