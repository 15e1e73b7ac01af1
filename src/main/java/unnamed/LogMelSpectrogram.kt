/*
 * Turns up to 30 seconds of 16 kHz samples into an 80-by-3000 log-mel spectrogram stored
 * mel-major, so the value for (mel, frame) sits at mel * 3000 + frame. Each frame takes 400
 * Hann-windowed samples around a 160-sample hop and runs a 400-point DFT through two 1024-point
 * FFTs, using chirp tables built once when the object initialises. The 201 power bins are then
 * weighted by triangular mel filters and passed through log10. Only after every frame is done is
 * the whole output clamped to 8 decades below its peak and rescaled.
 */
package unnamed

import kotlin.coroutines.coroutineContext
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlinx.coroutines.ensureActive

object LogMelSpectrogram {
    private const val FFT_SIZE = 400
    private const val PADDED_FFT_SIZE = 1024
    /**
     * 201 bins, from 0 Hz up to and including the 8000 Hz Nyquist bin, spaced 40 Hz apart.
     */
    private const val FREQ_BINS = FFT_SIZE / 2 + 1
    private const val MEL_BINS = 80
    private const val FRAME_RATE = 160
    /**
     * 3000 frames times a 160-sample hop gives 480000 samples, which is 30 seconds at 16 kHz and
     * is the fixed input length.
     */
    private const val TARGET_FRAMES = 3000
    private const val SAMPLE_RATE = 16000
    private const val MIN_FREQ = 0.0
    private const val MAX_FREQ = SAMPLE_RATE / 2.0
    private const val LOG_EPSILON = 1e-10f

    /**
     * Periodic Hann window: dividing by 400 rather than 399 makes w[0] = 0 and w[200] = 1, with no
     * second zero at the end.
     */
    val hannWindow = FloatArray(FFT_SIZE) { i ->
        (0.5 - 0.5 * cos(2.0 * PI * i / FFT_SIZE)).toFloat()
    }

    // Chirp factors for evaluating the 400-point DFT through 1024-point FFTs (chirp-z transform).
    val chirpRe = DoubleArray(FFT_SIZE)
    val chirpIm = DoubleArray(FFT_SIZE)
    /**
     * The filter holds the conjugate chirp at both lag i and lag 1024 - i, so a circular
     * convolution covers negative lags; 400 + 400 - 1 = 799 ≤ 1024 keeps the wrap-around from
     * overlapping real output.
     */
    val chirpFilterRe = DoubleArray(PADDED_FFT_SIZE)
    val chirpFilterIm = DoubleArray(PADDED_FFT_SIZE)

    val melFilters = createMelFilterBank()

    init {
        for (i in 0 until FFT_SIZE) {
            val angle = PI * i * i / FFT_SIZE.toDouble()
            chirpRe[i] = cos(angle)
            // The input chirp is exp(-iπ i²/400), and the filter uses its conjugate; their product
            // gives the DFT kernel because nk = (n² + k² - (k - n)²) / 2.
            chirpIm[i] = -sin(angle)

            val filterReal = cos(angle)
            val filterImag = sin(angle)
            chirpFilterRe[i] = filterReal
            chirpFilterIm[i] = filterImag
            // Lag 0 has no mirror, and its mirror index 1024 - 0 would be past the end of the
            // array.
            if (i != 0) {
                chirpFilterRe[PADDED_FFT_SIZE - i] = filterReal
                chirpFilterIm[PADDED_FFT_SIZE - i] = filterImag
            }
        }

        // The filter is kept in the frequency domain, so each frame needs only one forward and one
        // inverse FFT.
        fft(chirpFilterRe, chirpFilterIm, inverse = false)
    }

    val dynamicRange = 8

    /**
     * Builds 80 triangles over 82 points evenly spaced in mel from 0 to 8000 Hz, each scaled by 2
     * / width so every triangle has unit area in Hz. The step is about 37.2 Hz below 1000 Hz, so
     * bin 0 spans 0, 37.2 and 74.5 Hz with enorm ≈ 0.0268. FFT bin 1 at 40 Hz then gets min(1.075,
     * 0.925) × 0.0268 ≈ 0.025.
     */
    fun createMelFilterBank(): Array<FloatArray> {
        val melMin = hzToMel(MIN_FREQ)
        val melMax = hzToMel(MAX_FREQ)
        val melPoints = DoubleArray(MEL_BINS + 2) { i ->
            melToHz(melMin + (melMax - melMin) * i / (MEL_BINS + 1))
        }
        val freqPoints = DoubleArray(FREQ_BINS) { i -> i * SAMPLE_RATE.toDouble() / FFT_SIZE }
        return Array(MEL_BINS) { bin ->
            val left = melPoints[bin]
            val center = melPoints[bin + 1]
            val right = melPoints[bin + 2]
            val enorm = 2.0 / (right - left)
            FloatArray(FREQ_BINS) { fft ->
                val freq = freqPoints[fft]
                val lower = (freq - left) / (center - left)
                val upper = (right - freq) / (right - center)
                (max(0.0, min(lower, upper)) * enorm).toFloat()
            }
        }
    }

    /**
     * Reports and returns null when there are no samples or more than 480000; otherwise it returns
     * 240000 floats. Cancellation of the calling coroutine surfaces as an exception from
     * ensureActive.
     */
    suspend fun computeLogMel(samples: FloatArray): FloatArray? {
        if (samples.isEmpty()) {
            ErrorReporter.report("No microphone samples were captured.")
            return null
        }
        if (samples.size > TARGET_FRAMES * FRAME_RATE) {
            ErrorReporter.report("The voice query exceeds Whisper's 30-second input window.")
            return null
        }

        // Shorter input is zero-padded to the full 30 seconds, so there are always 3000 frames.
        val paddedSamples = FloatArray(TARGET_FRAMES * FRAME_RATE)
        samples.copyInto(paddedSamples)

        val processed = FloatArray(MEL_BINS * TARGET_FRAMES)
        val real = DoubleArray(PADDED_FFT_SIZE)
        val imag = DoubleArray(PADDED_FFT_SIZE)
        val power = FloatArray(FREQ_BINS)
        try {
            var maxLog = Float.NEGATIVE_INFINITY
            for (frame in 0 until TARGET_FRAMES) {
                // Checks for cancellation once every 16 frames.
                if (frame and 15 == 0) coroutineContext.ensureActive()

                // Frames are centred on each hop, so each starts half a window early;
                // indices outside the signal are reflected back into it.
                val frameStart = frame * FRAME_RATE - (FFT_SIZE / 2)
                // Reset the reused FFT buffers before each frame.
                real.fill(0.0)
                imag.fill(0.0)
                // Frame 0 starts at -200, which reflects to sample 200, and the last frame reads
                // up to index 480239, which reflects back below 480000. Indices 400 to 1023 stay
                // zero as padding for the convolution.
                for (i in 0 until FFT_SIZE) {
                    val sampleValue = paddedSamples[reflectIndex(frameStart + i, paddedSamples.size)]
                    val windowed = sampleValue * hannWindow[i]
                    real[i] = windowed * chirpRe[i]
                    imag[i] = windowed * chirpIm[i]
                }

                // A forward FFT, a multiply by the precomputed filter spectrum and then an inverse
                // FFT together form a circular convolution of the chirped frame with the conjugate
                // chirp.
                fft(real, imag, inverse = false)
                for (i in 0 until PADDED_FFT_SIZE) {
                    val re = real[i]
                    val im = imag[i]
                    val filterRe = chirpFilterRe[i]
                    val filterIm = chirpFilterIm[i]
                    real[i] = re * filterRe - im * filterIm
                    imag[i] = re * filterIm + im * filterRe
                }
                fft(real, imag, inverse = true)
                // Only the first 201 outputs are needed; multiplying each by the chirp again turns
                // it into DFT bin k of the windowed frame.
                for (k in 0 until FREQ_BINS) {
                    val re = real[k] * chirpRe[k] - imag[k] * chirpIm[k]
                    val im = real[k] * chirpIm[k] + imag[k] * chirpRe[k]
                    power[k] = (re * re + im * im).toFloat()
                }

                for (mel in 0 until MEL_BINS) {
                    val filter = melFilters[mel]
                    var energy = 0.0f
                    // Energy is summed in Float; LOG_EPSILON caps the lowest log at -10 when a
                    // band is silent.
                    for (i in 0 until FREQ_BINS) energy += filter[i] * power[i]
                    val logEnergy = log10(max(energy, LOG_EPSILON).toDouble())
                    val value = logEnergy.toFloat()
                    processed[mel * TARGET_FRAMES + frame] = value
                    // The peak is taken over all frames and bins, so the clamp below cannot start
                    // until the loop ends.
                    if (value > maxLog) maxLog = value
                }
            }
            coroutineContext.ensureActive()

            // Values below maxLog - 8 are raised to it, and all values are then mapped by (x + 4)
            // / 4; with maxLog = 2, the range [-6, 2] becomes [-0.5, 1.5].
            val floor = maxLog - 8.0f
            for (i in processed.indices) {
                processed[i] = (max(processed[i], floor) + 4.0f) / 4.0f
            }

            // The working buffers are zeroed on both the success and the failure path. Only on
            // failure is the output zeroed too, before the exception, including a cancellation, is
            // rethrown.
            paddedSamples.fill(0.0f)
            real.fill(0.0)
            imag.fill(0.0)
            power.fill(0.0f)
            return processed
        } catch (throwable: Throwable) {
            paddedSamples.fill(0.0f)
            real.fill(0.0)
            imag.fill(0.0)
            power.fill(0.0f)
            processed.fill(0.0f)
            throw throwable
        }
    }

    /**
     * Mirrors an out-of-range index about the ends without repeating the edge sample, looping
     * until it lands inside. With length 5, -1 maps to 1, 5 maps to 3 and 6 maps to 2.
     */
    fun reflectIndex(index: Int, length: Int): Int {
        if (index in 0 until length) return index

        var current = index
        while (current < 0 || current >= length) {
            current = if (current < 0) -current else 2 * length - 2 - current
        }
        return current
    }

    /**
     * The scale is linear at 200/3 Hz per mel below 1000 Hz, which is 15 mel, and logarithmic
     * above at 27 mel per factor of 6.4. For example, 2000 Hz gives 15 + ln 2 / (ln 6.4 / 27) ≈
     * 25.08. melToHz inverts both pieces.
     */
    fun hzToMel(frequency: Double): Double {
        val minLogHz = 1000.0
        val minLogMel = 14.999999999999998
        val logStep = ln(6.4) / 27.0
        return if (frequency < minLogHz) {
            frequency / (200.0 / 3.0)
        } else {
            minLogMel + ln(frequency / minLogHz) / logStep
        }
    }

    fun melToHz(mel: Double): Double {
        val minLogHz = 1000.0
        val minLogMel = 14.999999999999998
        val logStep = ln(6.4) / 27.0
        return if (mel < minLogMel) {
            (200.0 / 3.0) * mel
        } else {
            minLogHz * exp(logStep * (mel - minLogMel))
        }
    }

    /**
     * Runs an in-place iterative radix-2 FFT. A size mismatch, a zero length or a length that is
     * not a power of two is reported and leaves both arrays untouched. The inverse uses the
     * positive exponent and divides by size.
     */
    fun fft(real: DoubleArray, imaginary: DoubleArray, inverse: Boolean) {
        val size = real.size
        if (!(size == imaginary.size && size > 0 && size and (size - 1) == 0)) {
            ErrorReporter.report("Failed requirement.")
            return
        }

        // Applies the bit-reversal permutation, keeping the reversed counter by carrying from the
        // top bit. For size 8, i = 1 swaps with 4 and i = 3 with 6; the i < reversed test stops
        // each pair from swapping twice.
        var reversed = 0
        for (i in 1 until size) {
            var bit = size shr 1
            while (reversed and bit != 0) {
                reversed = reversed xor bit
                bit = bit shr 1
            }
            reversed = reversed xor bit
            if (i < reversed) {
                real.swap(i, reversed)
                imaginary.swap(i, reversed)
            }
        }

        // Butterflies double their span from 2 up to size. The twiddle advances by one complex
        // multiply by the phase step per pair, instead of calling cos and sin each time.
        var length = 2
        while (length <= size) {
            val angle = 2.0 * PI / length * if (inverse) 1.0 else -1.0
            val phaseRe = cos(angle)
            val phaseIm = sin(angle)
            for (start in 0 until size step length) {
                var twRe = 1.0
                var twIm = 0.0
                val half = length / 2
                for (i in 0 until half) {
                    val evenIndex = start + i
                    val oddIndex = evenIndex + half
                    val tempRe = real[oddIndex] * twRe - imaginary[oddIndex] * twIm
                    val tempIm = real[oddIndex] * twIm + imaginary[oddIndex] * twRe
                    real[oddIndex] = real[evenIndex] - tempRe
                    imaginary[oddIndex] = imaginary[evenIndex] - tempIm
                    real[evenIndex] += tempRe
                    imaginary[evenIndex] += tempIm
                    val nextTwRe = twRe * phaseRe - twIm * phaseIm
                    twIm = twRe * phaseIm + twIm * phaseRe
                    twRe = nextTwRe
                }
            }
            length = length shl 1
        }

        if (inverse) {
            for (i in real.indices) {
                real[i] /= size
                imaginary[i] /= size
            }
        }
    }

    private fun DoubleArray.swap(first: Int, second: Int) {
        val temporary = this[first]
        this[first] = this[second]
        this[second] = temporary
    }
}
