package unnamed

/** Voice generation progress: sentence chunks spoken so far of [total]. */
data class SynthesisProgress(val done: Int, val total: Int)
