/*
 * Immutable state for a drive browser screen, holding a breadcrumb trail that starts at the root
 * crumb, the listed entries, and status fields.
 */
package unnamed

internal data class DriveBrowserUiState(
    val trail: kotlin.collections.List<DriveCrumb> = listOf(DriveCrumb("root", "My Drive")),
    val entries: kotlin.collections.List<DriveEntry> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    val quota: DriveQuota? = null,
    val busy: String? = null,
    val busyProgress: Float? = null,
) {
    /**
     * Throws if trail is ever empty, so trail must keep at least one crumb.
     */
    val lastTrailItem: DriveCrumb
        get() = trail.last()

    val hasMultipleTrailItems: Boolean
        get() = trail.size > 1
}
