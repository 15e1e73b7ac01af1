/*
 * Shared function that ignores its argument and always returns null.
 */
package unnamed

object NoOpConsumer:Function1<Any?, Nothing?>
{
    override fun invoke(p1:Any?):Nothing?=null
}
