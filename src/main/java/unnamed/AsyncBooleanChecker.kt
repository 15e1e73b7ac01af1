/*
 * Declares a suspending check that answers true or false for an integer.
 */
package unnamed


@ExperimentalApi
interface AsyncBooleanChecker : CheckerBase {
    suspend fun checkAsync(n: Int): Boolean
}
