package unnamed

/** A titled group of facts on one device info tab, with an optional note shown under it. */
data class InfoSection(
    val title: String,
    val facts: List<InfoFact>,
    val note: String? = null,
)
