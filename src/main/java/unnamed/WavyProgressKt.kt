package unnamed

import kotlin.math.max
import kotlin.math.min

/**
 * Draws a round or square stop indicator at the end of the track, shrinking it where the
 * active indicator reaches it.
 *
 * @param progressEnd value of the progression the indicator should be at (expected value is `0f to 1f`)
 * @param progressIndicatorSize packed container size, width in the high and height in the low 32 bits
 * @param maxStopIndicatorSize the maximum size of the stop indicator
 * @param horizontalInsets the horizontal insets of the stop indicator, used to offset correctly the end
 * @param trackStroke stroke of the track; its cap picks the indicator's shape and its width bounds the size
 * @param color color of the indicator
 */
internal fun wy5.drawWavyIndicator(
    progressEnd: Float,
    progressIndicatorSize: Long,
    maxStopIndicatorSize: Float,
    horizontalInsets: Float,
    trackStroke: fui,
    color: Long,
) {
    // The indicator is never larger than the track stroke width.
    var stopIndicatorSize = min(trackStroke.f(), P1(maxStopIndicatorSize))
    // Padding applies only when the indicator is smaller than the stroke: a quarter of the stroke
    // width, so stroke 8 gives padding 2.
    val padding = if (stopIndicatorSize == trackStroke.f()) 0f else trackStroke.f() / 4
    // Width comes from the high 32 bits of the packed size.
    val width = Float.fromBits((progressIndicatorSize shr 32).toInt())
    val stop = width - stopIndicatorSize - padding
    // Where the active track ends: width 200, progressEnd 0.5 and insets 4 give 104.
    val wavyStop = width * progressEnd + horizontalInsets

    // Check if the wavyStop overlaps with the stop indicator, and if it does, adjust the size
    // of the indicator to avoid overlapping.
    var actualStop = stop
    // When the active track reaches the indicator, the indicator shrinks by the overlap and moves
    // to start where the track ends. With stop 190, wavyStop 194 and size 8, it becomes size 4 at
    // 194.
    if (stop <= wavyStop) {
        stopIndicatorSize = max(0f, stopIndicatorSize - (wavyStop - stop))
        actualStop = wavyStop
    }

    // A size of 0 draws nothing, which happens once the overlap uses up the whole indicator.
    if (stopIndicatorSize > 0) {
        // The track stroke's cap picks the shape. The first branch places the indicator by centre
        // and radius, the other by top-left corner and size.
        if (hui.e(trackStroke.b(), hui.a.b())) {
            val radius = stopIndicatorSize / 2
            // Vertical centre is half the height taken from the low 32 bits.
            val centerY = Float.fromBits((progressIndicatorSize and 0xffffffffL).toInt()) / 2
            // Centre x is actualStop + radius, so the left edge sits at actualStop. x goes in the
            // high bits and y in the low bits.
            wy5.i0(
                this,
                color,
                radius,
                x2d.e(
                    ((actualStop + radius).toRawBits().toLong() shl 32) or
                        (centerY.toRawBits().toLong() and 0xffffffffL)
                ),
                0f, null, null, 0, 120, null
            )
        } else {
            // Centres the square vertically: height 12 and size 4 give top 4.
            val top = (Float.fromBits((progressIndicatorSize and 0xffffffffL).toInt()) - stopIndicatorSize) / 2
            // Width and height are both stopIndicatorSize, so the shape is square.
            wy5.A0(
                this,
                color,
                x2d.e((actualStop.toRawBits().toLong() shl 32) or (top.toRawBits().toLong() and 0xffffffffL)),
                l1i.d(
                    (stopIndicatorSize.toRawBits().toLong() shl 32) or
                        (stopIndicatorSize.toRawBits().toLong() and 0xffffffffL)
                ),
                0f, null, null, 0, 120, null
            )
        }
    }
}

/**
 * Apply the wave function on the target view.
 *
 * [progress] supplies the current progress.
 * [amplitude] determines the height of the wave from the progress.
 * [color] is the color that will be used for the active track.
 * [trackColor] is the color that will be used for the inactive track.
 * [stroke] is the stroke that will be used for the active track.
 * [trackStroke] is the stroke that will be used for the inactive track & indicator.
 * [gapSize] is the size of the gap between the active track & inactive.
 * [stopSize] is the size of the indicator at the end of the progress indicator.
 * [wavelength] is the horizontal length of the wave.
 * [waveSpeed] is the velocity of the wave.
 */
fun f7c.applyWaveProgress(
    progress: () -> Float,
    amplitude: (progress: Float) -> Float,
    color: Long,
    trackColor: Long,
    stroke: fui,
    trackStroke: fui,
    gapSize: Float,
    stopSize: Float,
    wavelength: Float,
    waveSpeed: Float,
): f7c = this.k(FloatAnimatedElement(
    progress = progress,
    amplitude = amplitude,
    color = color,
    trackColor = trackColor,
    stroke = stroke,
    trackStroke = trackStroke,
    gapSize = gapSize,
    stopSize = stopSize,
    wavelength = wavelength,
    waveSpeed = waveSpeed
))

/**
 * Apply the two-line wave function on the target view.
 *
 * [color] is the color that will be used for the active track.
 * [trackColor] is the color that will be used for the inactive track.
 * [stroke] is the stroke that will be used for the active track.
 * [trackStroke] is the stroke that will be used for the inactive track & indicator.
 * [gapSize] is the size of the gap between the active track & inactive.
 * [amplitude] is the height of the wave.
 * [wavelength] is the horizontal length of the wave.
 * [waveSpeed] is the velocity of the wave.
 */
fun f7c.applyTwoLineWave(
    firstLineHeadProgress: () -> Float,
    firstLineTailProgress: () -> Float,
    secondLineHeadProgress: () -> Float,
    secondLineTailProgress: () -> Float,
    color: Long,
    trackColor: Long,
    stroke: fui,
    trackStroke: fui,
    gapSize: Float,
    amplitude: Float,
    wavelength: Float,
    waveSpeed: Float,
): f7c = this.k(TwoLineWaveElement(
    firstLineHeadProgress = firstLineHeadProgress,
    firstLineTailProgress = firstLineTailProgress,
    secondLineHeadProgress = secondLineHeadProgress,
    secondLineTailProgress = secondLineTailProgress,
    color = color,
    trackColor = trackColor,
    stroke = stroke,
    trackStroke = trackStroke,
    gapSize = gapSize,
    amplitude = amplitude,
    wavelength = wavelength,
    waveSpeed = waveSpeed
))
