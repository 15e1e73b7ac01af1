/*
 * Gives an object's identity hash, which ignores any overridden hashCode.
 */
package unnamed

fun objectIdentity(instance: Any): Int = System.identityHashCode(instance)
