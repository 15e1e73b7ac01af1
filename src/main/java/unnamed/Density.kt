/*
 * Declares typed lookup by Key, with a shared EMPTY instance from EmptyDensities.
 */
package unnamed

import androidx.compose.ui.input.key.Key

interface Density {
    operator fun <T> get(key: Key<T>): T

    companion object {
        val EMPTY: Density = EmptyDensities.create()
    }
}
