package unnamed

/** Character properties of a text run as the layers and the run's rPr set them. */
data class RunProps(
    var size: Float? = null,
    var bold: Boolean? = null,
    var italic: Boolean? = null,
    var underline: String? = null,
    var strike: String? = null,
    var baseline: Float? = null,
    var cap: String? = null,
    var charSpacing: Float? = null,
    var color: Pair<Int, Float>? = null,
    var latinFont: String? = null,
    var eaFont: String? = null,
    var symFont: String? = null,
    var highlight: Pair<Int, Float>? = null,
    var outline: ChartLine? = null,
    var textShadow: String? = null,
)
