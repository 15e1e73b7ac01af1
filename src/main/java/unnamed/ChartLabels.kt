package unnamed

/** What a series' data labels (dLbls) show. */
data class ChartLabels(
    val showValue: Boolean,
    val showPercent: Boolean,
    val showCategory: Boolean,
    val showSeries: Boolean,
)
