/*
 * Wraps LabsViewModel.runBenchmark as a no-argument callback bound to a stored receiver.
 */
package unnamed

class BenchmarkRunner(private val receiver: Any) : Function0<Unit> {
    fun runBenchmark() {
        (receiver as LabsViewModel).runBenchmark()
    }

    override fun invoke() {
        runBenchmark()
    }
}
