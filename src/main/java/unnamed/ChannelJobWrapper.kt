/*
 * Makes one object serve both as an m5 coroutine and as a kh2 channel. Only Y and d add logic of
 * their own; the remaining overrides forward straight to the wrapped channel.
 */
package unnamed

import java.util.concurrent.CancellationException

// Coroutine whose channel operations are all delegated to the wrapped channel.
internal open class ChannelJobWrapper<E>(
	parentContext: gm4,
	val channel: kh2<E>,
	initParentJob: Boolean,
	active: Boolean
) : m5<Unit>(parentContext, initParentJob, active), kh2<E> {

	/**
	 * Converts the cause once with T0 and hands that same object to the channel before passing it
	 * to V.
	 */
	override fun Y(cause: Throwable) {
		val exception = cause.T0()
		channel.d(exception)
		V(exception)
	}

	/**
	 * Does nothing once isCancelled is true; a null cause becomes an f7a built from L() and this.
	 */
	final override fun d(cause: CancellationException?) {
		if (isCancelled) return
		Y(cause ?: f7a(L(), null, this))
	}

	// Channel interface is fully delegated to channel
	override fun B(): t2h<bi2<E>> = channel.B()

	override suspend fun F(element: E) = channel.F(element)

	override fun G(): bi2<E> = channel.G()

	override fun H(): Boolean = channel.H()

	override fun a(handler: (Throwable?) -> Unit) =
		channel.a(handler)

	override fun g(cause: Throwable?): Boolean = channel.g(cause)

	override suspend fun i(): bi2<E> = channel.i()

	override fun iterator(): uh2<E> = channel.iterator()

	override suspend fun p(): E = channel.p()

	override fun t(element: E): bi2<Unit> = channel.t(element)
}
