package unnamed

/**
 * Default size and typography tokens.
 */
object SectionDefaults {
    /**
     * Shared size and typography values, so every section matches.
     */
    val contentSize = 64.dp
    val labelTypography = xek.LabelMedium
    val titleTypography = xek.TitleLarge
}
