package unnamed

/** Fixed alignments built from horizontal and vertical biases of -1, 0 and 1. */
object AlignmentConstants {
    /**
     * First bias is horizontal, second vertical; -1 means start or top.
     */
    val topStart: gk = ke1(-1f, -1f)
    val topEnd: gk = ke1(1f, -1f)
    val centerStart: gk = ke1(-1f, 0f)
    val centerEnd: gk = ke1(1f, 0f)
    val bottomStart: gk = ke1(-1f, 1f)
    val bottomEnd: gk = ke1(1f, 1f)
    val startBias: gk.b = ke1.a(-1f)
    val endBias: gk.b = ke1.a(1f)
}
