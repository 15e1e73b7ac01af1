package unnamed

/** A section's page size, margins and header/footer distances, in CSS px (96 per inch). */
class PageLayout(
    val width: Float,
    val height: Float,
    val marginTop: Float,
    val marginRight: Float,
    val marginBottom: Float,
    val marginLeft: Float,
    val header: Float,
    val footer: Float,
)
