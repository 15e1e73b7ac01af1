/*
 * Returns the logical AND of the two flags directly, without suspending or using the continuation.
 */
package unnamed

import kotlin.coroutines.Continuation

/** Объединяет два флага логическим И. */
class BooleanAndContinuation : Function3<Boolean, Boolean, Continuation<Boolean>, Any?> {
    override fun invoke(a: Boolean, b: Boolean, c: Continuation<Boolean>): Any? = a && b
}
