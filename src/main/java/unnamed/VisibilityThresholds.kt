/*
 * Holds a fixed map from huk-built keys to float thresholds, plus per-type threshold values that
 * are packed into Longs where the type needs two halves.
 */
package unnamed

object VisibilityThresholds {
    val defaultColor: qqf =
        qqf(1.0f, 1.0f, 1.0f, 1.0f)

    fun getThresholds(): Map<jak<*, *>, Float> = thresholds

    /**
     * Built when the object initializes. getThresholds returns this same map instance on every
     * call.
     */
    private val thresholds: Map<jak<*, *>, Float> =
        mapOf(
            huk.w(yy9.a) to 1.0f,
            huk.y(uz9.b) to 1.0f,
            huk.x(iz9.b) to 1.0f,
            huk.v(th7.a) to 0.01f,
            huk.A(qqf.e) to 1.0f,
            huk.B(l1i.b) to 1.0f,
            huk.z(x2d.b) to 1.0f,
            huk.t(kv5.c) to 0.4f,
            huk.u(nv5.b) to 0.4f,
        )


    fun defaultColorValue(Ext: qqf.a): qqf = defaultColor

    // 1 and 1 packed into the high and low 32 bits.
    fun colorThreshold(Ext: iz9.a): Long = iz9.d(4294967297L)

    fun dpThreshold(Ext: kv5.a): Float = kv5.l(0.4f)

    fun intThreshold(Ext: yy9): Int = 1

    // Two 1.0f values packed into the high and low 32 bits.
    fun offsetThreshold(Ext: x2d.a): Long =
        x2d.e((1.0f.toRawBits().toLong() shl 32) or (1.0f.toRawBits().toLong() and 0xffffffffL))

    /**
     * Uses the same packing as offsetThreshold: the bit pattern of 1.0f in both 32-bit halves.
     */
    fun sizeThreshold(Ext: l1i.a): Long =
        l1i.d((1.0f.toRawBits().toLong() shl 32) or (1.0f.toRawBits().toLong() and 0xffffffffL))

    /**
     * 4294967297 is 2^32 + 1, so both halves hold the integer 1.
     */
    fun unsignedThreshold(Ext: uz9.a): Long = uz9.c(4294967297L)
}
