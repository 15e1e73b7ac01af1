/*
 * Creates a mutable int state holding the given value by delegating to AtomicCountHolderFactory.
 */
package unnamed

import androidx.compose.runtime.MutableIntState

fun create(value: Int): MutableIntState =
    AtomicCountHolderFactory.create(value)
