/*
 * Drawing node for a progress arc that reads the fraction again on every draw. The drawing lambda
 * passes a clamped, mapped value to u3 and builds arc geometry with g3().f. That geometry comes
 * from currentSweep, which uses the unmapped fraction. The arcs are then drawn in a rotated scope:
 * main arcs first, then any background arcs, then the k2b pass. currentSweep rewrites one shared
 * array each time it is called.
 */
package unnamed

class ProgressArcNode(
    @JvmField var fractionProvider: () -> Float,
    @JvmField var fractionMapper: (Float) -> Float,
    @JvmField var strokeWidth: Float,
    value1: Long, value2: Long, style1: fui, style2: fui, float1: Float, float2: Float, float3: Float,
) : pa1(value1, value2, style1, style2, float1, float2, float3, null) {
    @JvmField
    val sweepAngles = floatArrayOf(0.0f, 0.0f)

    @JvmField
    val drawingNode = X2(oy5.a { d: d52 ->
        val raw = fractionProvider()
        // Example: a raw 1.3 becomes 1, -0.2 becomes 0, and 0.4 stays 0.4.
        val clamped = if (raw < 0f) 0f else if (raw > 1f) 1f else raw

        val mapped = fractionMapper(clamped)
        // The mapper can return any float, so its result is clamped to 0..1 again.
        val coerced = if (mapped < 0f) 0f else if (mapped > 1f) 1f else mapped

        u3(coerced)
        d.g { ag ->
            val offsetAngle = d3()?.m() ?: 0f
            // When d3() is null the offset falls back to 0, which also forces maxArcAngle to 0.
            val maxArcAngle = if (offsetAngle > 0f) k3().a() else 0f
            g3().f(
                ag.c(),
                ag.P1(l3()),
                currentSweep(),
                offsetAngle,
                maxArcAngle,
                ag.P1(f3()),
                h3(),
                j3()
            )

            val arcs = g3()
            // Right-to-left layouts draw the arcs mirrored by a half turn.
            val startAngle = if (ag.getLayoutDirection() == rna.Ltr) 0f else 180f
            val scope = ag
            val th = scope.R()
            val ky = scope.T1()
            val startCanvas = ky.c()

            // Paired with ky.e().l() in finally, and the canvas captured beforehand is restored
            // with ky.f, so a throw while drawing still leaves the scope as it was.
            ky.e().t()

            try {
                ky.b().i(startAngle, th)

                wy5.K0(scope, arcs.c(), i3(), 0.0f, j3(), null, 0, 52, null)

                val backgroundArcs = arcs.b()
                if (backgroundArcs != null) {
                    for (bg in backgroundArcs) {
                        wy5.K0(scope, bg, e3(), 0f, h3(), null, 0, 52, null)
                    }
                }

                k2b.a(ag, currentSweep()[1], ag.c(), strokeWidth, arcs.a(), j3(), e3())
            } finally {
                ky.e().l()
                ky.f(startCanvas)
            }
        }
    })

    public fun getDrawingNode(): b52 = drawingNode

    public fun getFractionProvider(): () -> Float = fractionProvider

    // Returns the shared [start, end] array with end clamped to 0..1.
    fun currentSweep(): FloatArray {
        val fs = sweepAngles
        fs[0] = 0.0f
        val raw = fractionProvider()
        val clamped = if (raw < 0f) 0f else raw
        fs[1] = if (clamped > 1f) 1f else clamped
        return sweepAngles
    }

    public fun setFractionProvider(py: () -> Float) {
        fractionProvider = py
    }

    public fun getFractionMapper(): (Float) -> Float = fractionMapper

    public fun setFractionMapper(ry: (Float) -> Float) {
        fractionMapper = ry
    }

    public fun setStrokeWidth(value: Float) {
        // Only a width that kv5.p reports as different is stored and followed by qy5.a, so
        // repeating the same value does nothing.
        if (!kv5.p(strokeWidth, value)) {
            strokeWidth = value
            qy5.a(drawingNode)
        }
    }

    public override fun k1() {
        drawingNode.k1()
    }

    public override fun m3() {
        qy5.a(drawingNode)
    }
}
