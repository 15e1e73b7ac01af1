/*
 * A Runnable continuation that, when run, schedules a timer of timeMillis on its context's delay
 * handler and completes with the result.
 */
package unnamed

import kotlin.coroutines.Continuation

class DelayContinuation<U, T : U>(
  val timeMillis: Long,
  uCont: Continuation<in U>
) : ContinuationBase<T>(uCont.context, uCont), Runnable {

  override fun nameString(): String =
    super.nameString() + "(timeMillis=$timeMillis)"

  override fun run() {
    complete(DelayTimer.schedule(timeMillis, context.delayHandler(), this))
  }

}
