package unnamed

/**
 * The user-visible words the Office renderers write into their HTML, resolved by the screen from
 * string resources. [slideNumberFormat] is a String.format pattern taking the slide number.
 */
data class Labels(
    val slideNumberFormat: String = "Slide %d",
    val hiddenLabel: String = "Hidden",
    val unsupported: String = "Unsupported content",
    val chart: String = "Chart",
    val picture: String = "Picture",
    val separator: String = "Notes",
)
