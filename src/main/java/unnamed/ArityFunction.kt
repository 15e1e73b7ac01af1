/*
 * Extends Kotlin's Function type with an integer arity property that each implementer must supply.
 */
package unnamed

interface ArityFunction<T> : Function<T> {
    val arity: Int
}
