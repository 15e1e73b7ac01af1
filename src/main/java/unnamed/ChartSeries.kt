/*
 * Immutable data for one chart series: values per category, optional x values, and line, fill,
 * marker and label styling.
 */
package unnamed

internal class ChartSeries(
    val name: String,
    val categories: List<String>,
    val values: List<Double>,
    val xValues: List<Double>?,
    val fill: Pair<Int, Float>?,
    val line: ChartLine?,
    val noLine: Boolean,
    val pointFills: Map<Int, Pair<Int, Float>>,
    val marker: Boolean?,
    val labels: ChartLabels?,
    val formatCode: String?,
)
