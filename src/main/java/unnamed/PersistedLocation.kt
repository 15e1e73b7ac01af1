package unnamed

/** The layout remembered for one folder when per-location memory is on. */
data class PersistedLocation(val viewMode: DefaultView, val sort: FileSort, val grouping: Grouping)
