/*
 * Pairs a line index with a list of main-axis sizes.
 */
package unnamed

private class FlowLine(
    val lineIndex: Int,
    val mainAxisSizes: List<Int>
)
