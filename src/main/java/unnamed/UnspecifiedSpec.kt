/*
 * Singleton Spec that adds no members of its own.
 */
package unnamed

object UnspecifiedSpec : Spec
