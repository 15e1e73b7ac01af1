/*
 * Implements distinctUntilChanged-style operators by wrapping a flow in DistinctFlowImpl with a
 * key selector and an equivalence test. The defaults are the identity key and ==.
 */
package unnamed

import kotlinx.coroutines.flow.DistinctFlowImpl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Shared instances matter, because the reuse check below compares lambdas by identity (===).
 */
val defaultKeySelector: (Any?) -> Any? = { it }

val defaultAreEquivalent: (Any?, Any?) -> Boolean = { old, new -> old == new }

fun <T> Flow<T>.distinctUntilChangedImpl(
    keySelector: (T) -> Any?,
    areEquivalent: (Any?, Any?) -> Boolean
): Flow<T> {
    // Reuse an existing distinct flow built with the same selector and comparison.
    if (this is DistinctFlowImpl<T> && this.keySelector === keySelector && this.areEquivalent === areEquivalent) {
        return this
    }
    return DistinctFlowImpl(this, keySelector, areEquivalent)
}

@Suppress("UNCHECKED_CAST")
fun <T> Flow<T>.distinctUntilChangedImpl(): Flow<T> {
    // A StateFlow already conflates equal values, so it is returned unchanged.
    if (this is StateFlow<*>) return this
    return distinctUntilChangedImpl(defaultKeySelector, defaultAreEquivalent)
}

@Suppress("UNCHECKED_CAST")
fun <T> Flow<T>.distinctUntilChangedImpl(areEquivalent: (old: T, new: T) -> Boolean): Flow<T> =
    distinctUntilChangedImpl(defaultKeySelector, areEquivalent as (Any?, Any?) -> Boolean)
