/*
 * Holds a navigation destination id with optional options and an optional argument bundle, and
 * gives them value semantics. equals and hashCode fold the argument bundle in entry by entry
 * rather than relying on the bundle object alone. toString shows only the hex id and the options.
 */
package unnamed

import android.os.Bundle
import androidx.annotation.IdRes
import androidx.navigation.NavOptions

internal class NavAction(
    @IdRes var destinationId: Int,
    var navOptions: NavOptions? = null,
    var arguments: Bundle? = null
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NavAction) return false

        if (destinationId != other.destinationId) return false
        if (navOptions != other.navOptions) return false
        // Differing arguments must hold the same keys and are then compared key by key.
        if (arguments != other.arguments) {
            val keySet = arguments?.keySet()
            // A null bundle compared with a differing one fails here, as do mismatched key sets.
            if (keySet == null || keySet != other.arguments?.keySet()) return false
            for (key in keySet) {
                if (arguments?.get(key) != other.arguments?.get(key)) {
                    return false
                }
            }
        }

        return true
    }

    override fun hashCode(): Int {
        var result = destinationId.hashCode()
        result = 31 * result + (navOptions?.hashCode() ?: 0)
        // Values are folded in keySet iteration order, and a null bundle adds nothing to the hash.
        arguments?.keySet()?.forEach { key ->
            result = 31 * result + (arguments?.get(key)?.hashCode() ?: 0)
        }
        return result
    }

    override fun toString(): String {
        return buildString {
            append(NavAction::class.java.simpleName)
            append("(0x")
            // A destination id of 255 renders as "NavAction(0xff)".
            append(Integer.toHexString(destinationId))
            append(")")
            if (navOptions != null) {
                append(" navOptions=")
                append(navOptions)
            }
        }
    }
}
