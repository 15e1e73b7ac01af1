package unnamed

/** Shared no-op callback taking a [Float]. */
val noOpCallback: (Float) -> Unit = { _ -> }
