/*
 * Declares a suspending hook that runs a block for a given jh0 call.
 */
package unnamed

interface CallBlockRunner {

    suspend fun runBlock(call: jh0, block: suspend () -> Unit)

}
