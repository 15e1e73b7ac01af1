package unnamed

/**
 * No-argument callback for runBenchmark; receiver must be a LabsViewModel.
 */
class BenchmarkRunner(
    receiver: Any
) : FunctionReferenceAdapter(0, receiver, LabsViewModel::class.java, "runBenchmark", "runBenchmark()V", 0),
    Function0<Unit> {
    fun runBenchmark2() {
        (receiver as LabsViewModel).runBenchmark()
    }

    override fun invoke() {
        runBenchmark2()
    }
}
