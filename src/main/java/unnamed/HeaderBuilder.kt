/*
 * Sends each name given to j and each value given to k on to o69, after ati's own handling.
 */
package unnamed

public class HeaderBuilder(size: Int = 8) : ati(true, size) {
    override fun j(name: String) {
        super.j(name)
        o69.a(name)
    }

    override fun k(value: String) {
        super.k(value)
        o69.b(value)
    }

    fun build(): wx8 = zx8(h())
}
