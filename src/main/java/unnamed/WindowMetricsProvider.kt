package unnamed

import androidx.window.layout.WindowMetrics

import android.content.Context

/**
 * Provider for [WindowMetrics] computation.
 */
interface WindowMetricsProvider {
    /**
     * Returns the current [WindowMetrics] for [context].
     *
     * The default implementation throws [NotImplementedError]; implementations must override it.
     *
     * @param context Android `Context`
     */
    fun computeCurrentWindowMetrics(context: Context): WindowMetrics =
        throw NotImplementedError(
            "Must override computeCurrentWindowMetrics(context) and provide an implementation.",
        )

    companion object {
        // Identity by default. Replacing it makes createCalculator return a wrapped or substitute
        // provider.
        internal var factory: (WindowMetricsProvider) -> WindowMetricsProvider = { it }

        private val calculator: WindowMetricsCalculator = WindowMetricsCalculator()

        // The single shared calculator is passed through factory on every call.
        internal fun createCalculator(): WindowMetricsProvider = factory.invoke(calculator)
    }
}
