/*
 * a() runs effect with jg6.j() and keeps the km5 it returns; g() disposes that result once and
 * clears it; e() does nothing.
 */
package unnamed

internal class RememberedEffect(private val effect: ry7<in lm5, out km5>) : xvf {
    private var disposable: km5? = null

    override fun e() = Unit

    override fun a() {
        disposable = effect.invoke(jg6.j())
    }

    override fun g() {
        disposable?.dispose()
        disposable = null
    }
}
