/*
 * Writes a rfk's LongArray: e reports the size from rfk.q, and f passes element i, read with
 * rfk.n, to encoder.w(a(), i).m for each index below shape, writing nothing when shape is 0.
 */
package unnamed

public object ULongArraySaver : d1f<rfk>(cz1.z(qfk.c)), ada<rfk> {
    override fun e(value: Any?): Int {
        return sizeOf((value as rfk).w())
    }

    override fun f(encoder: x74, value: Any?, shape: Int) {
        writeElements(
            encoder = encoder,
            content = (value as rfk).w(),
            size = shape
        )
    }

    public fun sizeOf(content: LongArray): Int {
        return rfk.q(content)
    }

    public fun writeElements(encoder: x74, content: LongArray, size: Int) {
        for (i in 0 until size) {
            encoder.w(a(), i).m(rfk.n(content, i))
        }
    }
}
