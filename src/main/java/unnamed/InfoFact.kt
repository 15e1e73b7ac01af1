package unnamed

/** One labelled value; a fact with an action opens it on tap instead of copying the value. */
data class InfoFact(
    val label: String,
    val value: String,
    val action: FactAction? = null,
)
