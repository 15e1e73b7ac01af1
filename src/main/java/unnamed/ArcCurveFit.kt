package unnamed

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Allows interpolation of a curve made of arc and linear segments between the given time points.
 */
internal class ArcCurveFit(arcModes: IntArray, timePoints: FloatArray, y: Array<FloatArray>) {
    private val extrapolate = true
    private val arcs: Array<Array<Arc>>

    init {
        // last_arc starts at 1, so the first mode 3 gives 2. Mode 0 gives 3, which makes the Arc
        // linear.
        var last_arc = 1
        var arc = 1
        val arc_list = mutableListOf<Array<Arc>>()
        // One row of arcs for each interval between neighbouring time points, so n points give n -
        // 1 rows.
        for (i in 0 until timePoints.size - 1) {
            // Mode 3 alternates between the modes 1 and 2, other unknown modes keep the previous one
            when (arcModes[i]) {
                0 -> arc = 3
                1 -> {
                    last_arc = 1
                    arc = last_arc
                }
                2 -> {
                    last_arc = 2
                    arc = last_arc
                }
                3 -> {
                    last_arc = if (last_arc == 1) 2 else 1
                    arc = last_arc
                }
                4 -> arc = 4
                5 -> arc = 5
            }
            val t1 = timePoints[i]
            val t2 = timePoints[i + 1]
            val y1 = y[i]
            val y2 = y[i + 1]
            // One arc for each (x, y) pair of the values at a time point.
            val arc_value = Array(y1.size / 2 + y1.size % 2) { j ->
                val idx = j * 2
                Arc(arc, t1, t2, y1[idx], y1[idx + 1], y2[idx], y2[idx + 1])
            }
            arc_list.add(arc_value)
        }
        arcs = arc_list.toTypedArray()
    }

    /**
     * Return the interpolated position for the time position, extrapolated outside of the curve
     * @param time the time or phase of the interpolation
     * @param v receives the x and y values of each arc
     */
    fun getPos(time: Float, v: FloatArray) {
        var t = time
        // The span comes from the first arc of the first and last rows, so rows must be in time
        // order.
        var start_ts = arcs[0][0].start_time
        val end_ts = arcs[arcs.size - 1][0].end_time
        if (extrapolate) {
            // Outside the span, the position goes on from the nearer end along its slope. For
            // example, with end_ts 1 and t 1.5, dt is 0.5.
            if (t < start_ts || t > end_ts) {
                var index = arcs.size - 1
                if (t > end_ts) {
                    start_ts = end_ts
                } else {
                    index = 0
                }
                val dt = t - start_ts
                var i = 0
                var j = 0
                // v holds an x and a y for each arc, so a v of size 4 fills two arcs.
                while (i < v.size - 1) {
                    val start_arc = arcs[index][j]
                    if (start_arc.linear) {
                        v[i] = start_arc.getLinearX(start_ts) + start_arc.esti_x * dt
                        v[i + 1] = start_arc.getLinearY(start_ts) + start_arc.esti_y * dt
                    } else {
                        // An elliptic arc is evaluated at the boundary time and then moved by its
                        // velocity there.
                        start_arc.computeSinCos(start_ts)

                        v[i] = start_arc.esti_x +
                                start_arc.ellipse_a * Arc.getSinValue(start_arc) +
                                start_arc.dX * dt
                        v[i + 1] = start_arc.esti_y +
                                start_arc.ellipse_b * Arc.getCosValue(start_arc) +
                                start_arc.dY * dt
                    }
                    i += 2
                    j++
                }
                return
            }
        } else {
            t = max(t, start_ts)
            t = min(t, end_ts)
        }
        var done = false
        // Rows are scanned in order. The first row with an arc ending at or after t is written,
        // and the scan stops there.
        for (_arcs in arcs) {
            var j = 0
            var k = 0
            while (j < v.size - 1) {
                val arc = _arcs[k]
                if (t <= arc.end_time) {
                    done = true
                    if (arc.linear) {
                        v[j] = arc.getLinearX(t)
                        v[j + 1] = arc.getLinearY(t)
                    } else {
                        arc.computeSinCos(t)
                        v[j] = arc.esti_x + arc.ellipse_a * Arc.getSinValue(arc)
                        v[j + 1] = arc.esti_y + arc.ellipse_b * Arc.getCosValue(arc)
                    }
                }
                j += 2
                k++
            }
            if (done) {
                break
            }
        }
    }

    /**
     * Return the slope for the time position, limited to the time span of the curve
     * @param time the time or phase of the interpolation
     * @param v receives the x and y slopes of each arc
     */
    fun getSlope(time: Float, v: FloatArray) {
        var t = time
        val start_ts = arcs[0][0].start_time
        val end_ts = arcs[arcs.size - 1][0].end_time
        // The slope is clamped to the span, never extrapolated.
        if (t < start_ts) {
            t = start_ts
        }
        if (t > end_ts) {
            t = end_ts
        }

        var done = false
        for (_arcs in arcs) {
            var j = 0
            var k = 0
            while (j < v.size - 1) {
                val arc = _arcs[k]
                if (t <= arc.end_time) {
                    done = true
                    if (arc.linear) {
                        v[j] = arc.esti_x
                        v[j + 1] = arc.esti_y
                    } else {
                        arc.computeSinCos(t)

                        v[j] = arc.dX
                        v[j + 1] = arc.dY
                    }
                }
                j += 2
                k++
            }
            if (done) {
                break
            }
        }
    }

    /**
     * Represents a segment of the interpolation curve.
     */
    internal class Arc
    /**
     * Start an arc from (x1,y1) to (x2,y2)
     *
     * @param mode the arc mode; 3 makes the segment linear, 1, 4 and 5 may flip the ellipse
     * @param time1 the start time
     * @param time2 the end time
     * @param x1 the start x
     * @param y1 the start y
     * @param x2 the end x
     * @param y2 the end y
     */
    (
        mode: Int,
        time1: Float,
        time2: Float,
        x1: Float,
        y1: Float,
        x2: Float,
        y2: Float
    ) {
        val start_time: Float
        val end_time: Float

        /**
         * The start point
         */
        private val startPointX: Float
        private val startPointY: Float

        /**
         * The end point
         */
        private val endPointX: Float
        private val endPointY: Float

        /**
         * -1 when the ellipse is flipped, else 1
         */
        private val sign: Float

        /**
         * the arc length of the ellipse used by the arc, or the length of a linear segment.
         */
        var arc_length_ellipse_part: Float = 0f

        /**
         * precomputed 1 / (end_time - start_time)
         */
        val one_over_delta_time: Float

        /**
         * The ellipse width times the sign, NaN for a linear segment
         */
        val ellipse_a: Float

        /**
         * The ellipse height times the negated sign, NaN for a linear segment
         */
        val ellipse_b: Float

        /**
         * the origin x of the ellipse from which the arc is drawn, or the x velocity of a linear segment
         */
        val esti_x: Float

        /**
         * the origin y of the ellipse from which the arc is drawn, or the y velocity of a linear segment
         */
        val esti_y: Float

        /**
         * Both cos and sin can be calculated from the parameterization.
         * the sin value
         */
        private var sin_theta: Float = 0f

        /**
         * Both cos and sin can be calculated from the parameterization.
         * the cos value
         */
        private var cos_theta: Float = 0f

        /**
         * The velocity along the arc.
         */
        private val arc_dist: Float

        val linear: Boolean

        private val arc: FloatArray

        init {
            start_time = time1
            end_time = time2
            startPointX = x1 // Point Start
            startPointY = y1
            endPointX = x2 // Point End
            endPointY = y2
            val dx = x2 - x1
            val dy = y2 - y1
            // Mode 1 always flips. Mode 4 flips when y rises, mode 5 when y falls, and mode 2
            // never flips.
            val flip = mode == 1 || (if (mode == 4) dy > 0f else mode == 5 && dy < 0f)
            sign = if (flip) -1f else 1f
            one_over_delta_time = 1 / (time2 - time1)
            arc = FloatArray(101)
            // Is this a linear segment
            val linearMode = mode == 3
            // Segments with an x or y change below 0.001 are linear even in the arc modes.
            if (!linearMode && !(Math.abs(dx) < 0.001f) && !(Math.abs(dy) < 0.001f)) {
                ellipse_a = dx * sign
                ellipse_b = dy * -sign
                // The ellipse origin is (x2, y1) when flipped, else (x1, y2).
                esti_x = if (flip) x2 else x1
                esti_y = if (flip) y1 else y2
                computeInterpolateTable(x1, y1, x2, y2)
                arc_dist = arc_length_ellipse_part * one_over_delta_time
                linear = false
            } else {
                arc_length_ellipse_part = Math.hypot(dy.toDouble(), dx.toDouble()).toFloat()
                arc_dist = arc_length_ellipse_part * one_over_delta_time
                // For a linear segment these hold velocities. For example, dx 2 over a time of 0.5
                // gives esti_x 4.
                esti_x = dx * one_over_delta_time
                esti_y = dy * one_over_delta_time
                ellipse_a = Float.NaN
                ellipse_b = Float.NaN
                linear = true
            }
        }

        // Fills arc so that it maps a fraction of arc length to a fraction of the quarter angle,
        // at 101 points.
        private fun computeInterpolateTable(x1: Float, y1: Float, x2: Float, y2: Float) {
            val x = x2 - x1
            val y = y1 - y2

            var span_length = 0f
            val elem_points = TrigTable.getValues()
            val size = elem_points.size - 1
            val span_angle = size.toFloat()
            // compute the length of each line segment
            var px = 0f
            var py = y
            // Cumulative chord lengths along a quarter ellipse, one per step of 90 / size degrees.
            for (i in 1..size) {
                val a = Math.toRadians(90.0 * i / size).toFloat()
                val esti_x = x * sin(a.toDouble()).toFloat()
                val esti_y = y * cos(a.toDouble()).toFloat()
                val dx = esti_x - px
                val dy = esti_y - py
                val segment_length = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
                span_length += segment_length
                elem_points[i] = span_length
                py = esti_y
                px = esti_x
            }
            arc_length_ellipse_part = span_length
            // update the percent positions
            if (size in 1..size) {
                // Normalises the cumulative lengths so the last one becomes 1.
                for (i in 1..size) {
                    elem_points[i] /= span_length
                }
            }

            for (i in arc.indices) {
                val v = i / 100f
                // binarySearch gives the index on a match, else -(insertion point) - 1. For
                // example, v 0.5 between elem_points[3] 0.4 and [4] 0.6 gives ii -5 and custom
                // 3.5.
                val ii = elem_points.binarySearch(v)
                if (ii >= 0) {
                    arc[i] = ii / span_angle
                } else if (ii == -1) {
                    arc[i] = 0f
                } else {
                    val p = -ii
                    val p_1 = p - 2
                    val p0: Float = elem_points[p_1]
                    val p1: Float = elem_points[p - 1]
                    val custom = p_1 + (v - p0) / (p1 - p0)
                    arc[i] = custom / span_angle
                }
            }

        }

        /**
         * Return the x position of a line segment
         * @param t a time value
         * @return the interpolated value
         */
        fun getLinearX(t: Float): Float {
            val t_frac = (t - start_time) * one_over_delta_time

            return startPointX + t_frac * (endPointX - startPointX)
        }

        /**
         * Return the y position of a line segment
         * @param t a time value
         * @return the interpolated value
         */
        fun getLinearY(t: Float): Float {
            val t_frac = (t - start_time) * one_over_delta_time

            return startPointY + t_frac * (endPointY - startPointY)
        }

        fun lookup(v: Float): Float {
            // Clamping to 0..1 keeps iv + 1 within the 101 entries.
            if (v <= 0) {
                return 0f
            }
            if (v >= 1) {
                return 1f
            }
            // For example, v 0.255 gives pos 25.5, halfway between arc[25] and arc[26].
            val pos = v * (arc.size - 1)
            val iv = pos.toInt()
            val off = pos - iv
            return arc[iv] + off * (arc[iv + 1] - arc[iv])
        }

        fun computeSinCos(time: Float) {
            // time is in phase units so turn time into an angle
            val t = (if (sign == -1f) end_time - time else time - start_time) * one_over_delta_time
            // The looked-up fraction 0..1 is scaled to a quarter turn (pi / 2).
            val angle = (lookup(t) * 1.5707964f).toDouble()
            sin_theta = sin(angle).toFloat()
            cos_theta = cos(angle).toFloat()
        }

        val dX: Float
            /**
             * Return the x velocity at the angle set by [computeSinCos]
             * @return the dx
             */
            get() {
                // Direction is the derivative of (a sin, b cos), scaled so its length equals
                // arc_dist. computeSinCos must run first.
                val vx = ellipse_a * cos_theta
                val vy = -ellipse_b * sin_theta
                val norm = arc_dist / Math.hypot(vx.toDouble(), vy.toDouble())
                    .toFloat()

                return vx * sign * norm
            }

        val dY: Float
            /**
             * Return the y velocity at the angle set by [computeSinCos]
             * @return the dy
             */
            get() {
                val vx = ellipse_a * cos_theta
                val vy = -ellipse_b * sin_theta

                val norm = arc_dist / Math.hypot(vx.toDouble(), vy.toDouble())
                    .toFloat()

                return vy * sign * norm
            }

        companion object {
            fun getSinValue(arc: Arc): Float {
                return arc.sin_theta
            }

            fun getCosValue(arc: Arc): Float {
                return arc.cos_theta
            }
        }
    }
}
