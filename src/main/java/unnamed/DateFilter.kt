package unnamed

/** Modification-time buckets of the search filter: changed within the last [days] days; ANY has no limit. */
enum class DateFilter(val days: Int?) {
    ANY(null),
    TODAY(1),
    WEEK(7),
    MONTH(30),
    YEAR(365),
}
